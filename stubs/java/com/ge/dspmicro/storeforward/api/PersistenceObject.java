// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.storeforward.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import com.google.protobuf.ByteString;

/**
 * Data held in memory; setData reads the stream whole, and getData can be called again.
 */
public class PersistenceObject implements IPersistable {
	private ByteString data = ByteString.EMPTY;

	@Override
	public void setData(InputStream in) {
		try {
			data = ByteString.readFrom(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public InputStream getData() {
		return data.newInput();
	}
}

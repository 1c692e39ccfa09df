// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.storeforward.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Data held in memory; setData reads the stream whole, and getData can be called again.
 */
public class PersistenceObject implements IPersistable {
	private byte[] data = new byte[0];

	@Override
	public void setData(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		data = out.toByteArray();
	}

	@Override
	public InputStream getData() {
		return new ByteArrayInputStream(data);
	}
}

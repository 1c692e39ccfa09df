// Stand-in for the device platform's store-and-forward service, which is not available here.
package com.ge.dspmicro.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.cloud.gateway.api.internal.CloudGatewayConstants;
import com.ge.dspmicro.storeforward.api.IPersistable;
import com.ge.dspmicro.storeforward.api.IStoreForward;
import com.ge.dspmicro.storeforward.api.PersistenceObject;

/**
 * The task status store: first in, first out, each entry a file in
 * appdata/storeforward/EdgeGatewayTaskStatus under the data folder, so entries survive a restart.
 */
@Component(name = "com.ge.dspmicro.standin.storeforward",
		properties = { "com.ge.dspmicro.storeforward.name=EdgeGatewayTaskStatus" })
public class StoreForwardStandIn implements IStoreForward {
	private final File folder = new File(CloudGatewayConstants.DATA_ROOT_FOLDER, "appdata/storeforward/EdgeGatewayTaskStatus");
	private long next;

	@Activate
	public synchronized void activate() {
		folder.mkdirs();
		File[] entries = entries();
		next = entries.length == 0 ? 0 : Long.parseLong(entries[entries.length - 1].getName()) + 1;
	}

	@Override
	public synchronized void add(IPersistable data) {
		try (InputStream in = data.getData()) {
			Files.copy(in, new File(folder, String.format("%019d", next++)).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public synchronized int count() {
		return entries().length;
	}

	@Override
	public synchronized IPersistable poll() {
		File[] entries = entries();
		if (entries.length == 0) {
			return null;
		}
		IPersistable data = new PersistenceObject();
		try (InputStream in = new FileInputStream(entries[0])) {
			data.setData(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		entries[0].delete();
		return data;
	}

	/** The entries, oldest first: their names are zero-padded sequence numbers. */
	private File[] entries() {
		File[] entries = folder.listFiles();
		Arrays.sort(entries);
		return entries;
	}
}

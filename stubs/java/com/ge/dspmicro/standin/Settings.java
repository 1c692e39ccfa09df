// Part of the stand-ins for the device platform's services, which are not available here.
package com.ge.dspmicro.standin;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.osgi.service.component.ComponentContext;

/**
 * Reads the stand-ins' settings and the facts of this machine they share.
 */
final class Settings {
	private Settings() {
	}

	static String get(ComponentContext ctx, String key, String deflt) {
		Object value = ctx.getProperties().get(key);
		return value == null ? deflt : value.toString().trim();
	}

	static String hostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}
}

// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.clientidentity;

import java.net.URI;

/**
 * The device's identity with the cloud.
 */
public interface IClientIdentity {
	boolean isEnrolled();

	String getDeviceId();

	String getDeviceUUID();

	/**
	 * @param path the path of a cloud service
	 * @return the full URI of that service
	 */
	URI getCloudURI(String path);
}

// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.capability;

import java.util.Map;

/**
 * A service that advertises capabilities of the device to the cloud.
 */
public interface ICapability {
	/**
	 * @return the capabilities, name to version.
	 */
	Map<String, String> getCapability();
}

// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.security.admin.api;

/**
 * Security helpers of the device.
 */
public interface ISecurityUtils {
	/**
	 * Binds the configuration of a PID to a bundle location, so that no other bundle gets it.
	 */
	void bindConfigurationToBundle(String pid, String location);
}

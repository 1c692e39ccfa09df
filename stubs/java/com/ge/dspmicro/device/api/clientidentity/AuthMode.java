// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.clientidentity;

/**
 * How the device authenticates with the cloud.
 */
public enum AuthMode {
	CLIENT_CREDENTIALS
}

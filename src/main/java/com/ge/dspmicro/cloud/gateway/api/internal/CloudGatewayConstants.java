/*
 * Builds the cloud gateway's data folder paths under the directory named by the predix.data.dir
 * property, or under the working directory when it is unset.
 */
package com.ge.dspmicro.cloud.gateway.api.internal;

import java.io.File;

public class CloudGatewayConstants {
	public static final String DATA_ROOT_FOLDER = (System.getProperty("predix.data.dir") == null)
			? System.getProperty("user.dir") : System.getProperty("predix.data.dir");
	public static final String CLOUD_GATEWAY_FILE_PATH = DATA_ROOT_FOLDER + File.separator +
														 "appdata" + File.separator + 
														 "cloudgateway";
	public static final String CONNECTED_SIGNAL_FILE = CLOUD_GATEWAY_FILE_PATH + File.separator + "connected";
}

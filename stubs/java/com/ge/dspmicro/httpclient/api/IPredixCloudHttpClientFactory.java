// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.httpclient.api;

/**
 * Creates HTTP clients for the cloud.
 */
public interface IPredixCloudHttpClientFactory {
	IHttpClient createPredixCloudHttpClient();

	void deleteHttpClient(IHttpClient client);
}

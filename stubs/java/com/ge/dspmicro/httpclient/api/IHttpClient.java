// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.HttpEntity;

/**
 * An HTTP client for the cloud.
 */
public interface IHttpClient {
	/**
	 * @return the answer, or null when the server could not be reached
	 */
	HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;
}

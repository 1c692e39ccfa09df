// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.httpclient.api;

/**
 * The answer to an HTTP request.
 */
public class HttpResponseWrapper {
	private final int statusCode;
	private final String reasonPhrase;
	private final byte[] content;

	public HttpResponseWrapper(int statusCode, String reasonPhrase, byte[] content) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
		this.content = content;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public byte[] getContentAsBytes() {
		return content;
	}
}

// Stand-in for the device platform's cloud HTTP client factory, which is not available here.
package com.ge.dspmicro.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.google.protobuf.ByteString;

/**
 * Creates clients that POST with java.net; a server that can't be reached is logged and answers
 * null.
 */
@Component(name = "com.ge.dspmicro.standin.httpclient")
public class HttpClientFactoryStandIn implements IPredixCloudHttpClientFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientFactoryStandIn.class);

	@Override
	public IHttpClient createPredixCloudHttpClient() {
		return new IHttpClient() {
			@Override
			public HttpResponseWrapper post(URI uri, HttpEntity entity) {
				try {
					HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(60000);
					Header type = entity.getContentType();
					connection.setRequestProperty("Content-Type",
							type == null ? "application/x-protobuf" : type.getValue());
					try (OutputStream out = connection.getOutputStream()) {
						entity.writeTo(out);
					}
					int status = connection.getResponseCode();
					InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
					byte[] body = in == null ? new byte[0] : ByteString.readFrom(in).toByteArray();
					connection.disconnect();
					return new HttpResponseWrapper(status, connection.getResponseMessage(), body);
				} catch (IOException e) {
					LOGGER.warn("POST to {} failed: {}", uri, e.toString());
					return null;
				}
			}
		};
	}

	@Override
	public void deleteHttpClient(IHttpClient client) {
		// A java.net client holds nothing between requests.
	}
}

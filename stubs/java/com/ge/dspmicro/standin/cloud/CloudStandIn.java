// Stand-in for the cloud sync service, which is not available here.
package com.ge.dspmicro.standin.cloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayResponse;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.google.protobuf.util.JsonFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves POST /svc/gateway/v1/sync on this machine: prints each EdgeGatewayRequest as JSON and
 * answers 200 with up to numberOfTasks tasks taken from the task folder (each a JSON
 * EdgeGatewayTask file, oldest name first, removed once sent), or 204 when there are none.
 * <p>
 * Usage: CloudStandIn PORT TASK_FOLDER
 */
public class CloudStandIn {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Cloud stand-in listening on port " + server.getAddress().getPort()
				+ ", tasks from " + new File(args[1]).getAbsolutePath());
	}

	/**
	 * Starts the server on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, File taskFolder) throws IOException {
		taskFolder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/svc/gateway/v1/sync", exchange -> {
			try {
				sync(exchange, taskFolder);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void sync(HttpExchange exchange, File taskFolder) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		EdgeGatewayRequest request = EdgeGatewayRequest.parseFrom(exchange.getRequestBody());
		System.out.println(JsonFormat.printer().print(request));
		EdgeGatewayResponse.Builder response = EdgeGatewayResponse.newBuilder();
		File[] files = taskFolder.listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(files);
		for (File file : files) {
			if (response.getTaskCount() >= request.getNumberOfTasks()) {
				break;
			}
			EdgeGatewayTask.Builder task = EdgeGatewayTask.newBuilder();
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				JsonFormat.parser().merge(in, task);
			} catch (IOException e) {
				System.err.println("Task file " + file + " skipped: " + e.getMessage());
				continue;
			}
			response.addTask(task);
			file.delete();
		}
		if (response.getTaskCount() == 0) {
			exchange.sendResponseHeaders(204, -1);
			return;
		}
		byte[] body = response.build().toByteArray();
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}

/*
 * Sets up every gateway test: it empties the data directory, starts the CloudStandIn server on a
 * free port, and builds a gateway subclass that keeps its GatewaySync so tests can wait for a
 * round to end. RecordingCloud is both the client factory and the client, so it parses and queues
 * each request the gateway posts, then answers from a script or passes the post on to a real HTTP
 * client that reaches the server. Tests call start() to bind the references and activate, next()
 * to take requests in order, and await() or awaitIdle() to poll conditions for up to 5 seconds.
 * After each test, stop() deactivates the gateway if its sync is still running and stops the
 * server.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

import com.ge.dspmicro.cloud.gateway.api.internal.CloudGatewayConstants;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.standin.ClientIdentityStandIn;
import com.ge.dspmicro.standin.DeviceDetailStandIn;
import com.ge.dspmicro.standin.HttpClientFactoryStandIn;
import com.ge.dspmicro.standin.StoreForwardStandIn;
import com.ge.dspmicro.standin.cloud.CloudStandIn;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayResponse;
import com.ge.predixmachine.datamodel.gateway.Status;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.MessageOrBuilder;
import com.sun.net.httpserver.HttpServer;

/**
 * Joins a GatewayService to the stand-ins as the host does, with the cloud stand-in on a free
 * port. Requests pass through a recording client that can also be told what to answer.
 */
public abstract class GatewayTestSupport {
	/**
	 * Tests treat the presence of this file as the connected state.
	 */
	static final File CONNECTED = new File(CloudGatewayConstants.CONNECTED_SIGNAL_FILE);
	/**
	 * post() compares against this object by identity and turns it into a null answer, as for an
	 * unreachable server.
	 */
	static final HttpResponseWrapper UNREACHABLE = new HttpResponseWrapper(0, null, null);

	/**
	 * Gives each test a fresh folder that is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final EventAdmin eventAdmin = mock(EventAdmin.class);
	final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
	final RecordingCloud cloud = new RecordingCloud();
	final StoreForwardStandIn store = new StoreForwardStandIn();
	/**
	 * JUnit makes a new test instance per method, so every test gets fresh mocks, store and
	 * gateway.
	 */
	final TestGateway gateway = new TestGateway();
	HttpServer server;
	File taskFolder;
	ComponentContext context;

	/** Captures the sync object so that tests can wait until a round has ended. */
	static class TestGateway extends GatewayService {
		/**
		 * The last sync created by the gateway; it stays null until the gateway creates one.
		 */
		GatewaySync sync;

		@Override
		protected GatewaySync createGatewaySync() {
			return sync = super.createGatewaySync();
		}
	}

	/** Records the requests; answers from its script, else through the stand-in's HTTP client. */
	static class RecordingCloud implements IPredixCloudHttpClientFactory, IHttpClient {
		/**
		 * A blocking queue lets next() wait for the gateway's thread, and the script queue allows
		 * concurrent access because tests add answers while that thread takes them.
		 */
		final BlockingQueue<EdgeGatewayRequest> requests = new LinkedBlockingQueue<EdgeGatewayRequest>();
		final Queue<HttpResponseWrapper> script = new ConcurrentLinkedQueue<HttpResponseWrapper>();
		final IHttpClient http = new HttpClientFactoryStandIn().createPredixCloudHttpClient();
		/**
		 * Counts releases so tests can check that stopping releases the client.
		 */
		volatile int deleted;

		@Override
		public IHttpClient createPredixCloudHttpClient() {
			// Returns itself so that every post passes through the recording.
			return this;
		}

		@Override
		public void deleteHttpClient(IHttpClient client) {
			deleted++;
		}

		@Override
		public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
			try {
				requests.add(EdgeGatewayRequest.parseFrom(entity.getContent()));
			} catch (IOException e) {
				// A body that does not parse fails the test.
				throw new AssertionError(e);
			}
			HttpResponseWrapper answer = script.poll();
			// Each post uses up one scripted answer: UNREACHABLE gives null, and an empty script
			// forwards the post to the real server.
			return answer == UNREACHABLE ? null : answer != null ? answer : http.post(uri, entity);
		}

		void answer(int status, EdgeGatewayResponse body) {
			// A null body yields a response without content.
			script.add(new HttpResponseWrapper(status, "scripted", body == null ? null : body.toByteArray()));
		}
	}

	@Before
	public void startCloud() throws Exception {
		// The system property predix.data.dir must be set, and the directory is emptied so that
		// backups and signal files from earlier tests do not carry over.
		deleteTree(new File(System.getProperty("predix.data.dir")));
		taskFolder = tmp.newFolder();
		// Port 0 picks a free port, and tasks are read from the new task folder.
		server = CloudStandIn.start(0, taskFolder);
		store.activate();
	}

	@After
	public void stop() {
		// Deactivates only a gateway that has created a sync and not shut it down, which skips
		// tests that never started or already stopped it.
		if (gateway.sync != null && !gateway.sync.isShutdown()) {
			gateway.deactivate(context);
		}
		server.stop(0);
	}

	/** Binds the references as the host does, then activates with the default settings and the overrides. */
	void start(Object... settings) throws Exception {
		ClientIdentityStandIn identity = new ClientIdentityStandIn();
		identity.setEventAdmin(eventAdmin);
		// The cloud URL points at the port the server actually got.
		identity.activate(context(props("cloudUrl", "http://localhost:" + server.getAddress().getPort(),
				"deviceId", "device-1", "deviceUUID", "uuid-1")));
		DeviceDetailStandIn detail = new DeviceDetailStandIn();
		detail.activate(context(props()));
		gateway.setSecurityUtils(securityUtils);
		gateway.setEventAdmin(eventAdmin);
		gateway.setClientIdentity(identity);
		gateway.setPredixCloudHttpClientFactory(cloud);
		gateway.setDeviceDetail(detail);
		// The context is kept so that tests and stop() can deactivate with it.
		gateway.activate(context = context(config(settings)));
	}

	static Hashtable<String, Object> config(Object... settings) {
		// Defaults first, then the overrides replace them; each key gets the PID prefix, so
		// ("pollingInterval", 1) becomes SERVICE_PID + ".pollingInterval" = 1, while the other
		// keys keep their defaults.
		Hashtable<String, Object> config = props("pollingInterval", 3600, "deviceStatusUploadInterval", 600,
				"machineInfoUploadInterval", 604800, "dockerInfoUploadInterval", 604800, "retryInterval", 0,
				"maxRetries", 0, "uploadTaskStatusOnSubmitEnabled", false);
		config.putAll(props(settings));
		Hashtable<String, Object> prefixed = new Hashtable<String, Object>();
		for (String key : config.keySet()) {
			prefixed.put(GatewayService.SERVICE_PID + "." + key, config.get(key));
		}
		return prefixed;
	}

	static Hashtable<String, Object> props(Object... keyValues) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		// Takes alternating key and value arguments, so each key must be a String and the count
		// must be even.
		for (int i = 0; i < keyValues.length; i += 2) {
			props.put((String) keyValues[i], keyValues[i + 1]);
		}
		return props;
	}

	static ComponentContext context(Hashtable<String, Object> properties) {
		// The bundle has location "file:gateway.jar" and symbolic name "gateway", and the context
		// lists no other bundles.
		ComponentContext ctx = mock(ComponentContext.class);
		BundleContext bundleContext = mock(BundleContext.class);
		Bundle bundle = mock(Bundle.class);
		when(ctx.getProperties()).thenReturn(properties);
		when(ctx.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.getBundle()).thenReturn(bundle);
		when(bundleContext.getBundles()).thenReturn(new Bundle[0]);
		when(bundle.getLocation()).thenReturn("file:gateway.jar");
		when(bundle.getSymbolicName()).thenReturn("gateway");
		return ctx;
	}

	EdgeGatewayRequest next() throws InterruptedException {
		// Waits up to 5 seconds, then fails.
		EdgeGatewayRequest request = cloud.requests.poll(5, TimeUnit.SECONDS);
		assertNotNull("no request reached the cloud", request);
		return request;
	}

	void assertNoRequest(long millis) throws InterruptedException {
		// Passes only if nothing arrives within the given time.
		assertNull(cloud.requests.poll(millis, TimeUnit.MILLISECONDS));
	}

	/** Waits for the current sync round to end. */
	void awaitIdle() throws InterruptedException {
		// Requires that the gateway has already created its sync, that is, after start().
		await(() -> !gateway.sync.isSyncing());
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Checks every 20 ms until the condition holds or 5 seconds pass, then asserts it once
		// more.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** The statuses of a request, each as "TYPE taskId STATUS". */
	static List<String> statuses(EdgeGatewayRequest request) {
		List<String> lines = new ArrayList<String>();
		for (Status s : request.getStatusList()) {
			// Takes the first status that is set, in the order command, package, analytics, and
			// falls back to the default status.
			MessageOrBuilder status = s.hasCommandStatus() ? s.getCommandStatus() : s.hasPackageStatus()
					? s.getPackageStatus() : s.hasAnalyticsStatus() ? s.getAnalyticsStatus() : s.getDefaultStatus();
			Descriptor type = status.getDescriptorForType();
			// Reads taskId and status by field name, which works for all four message types,
			// giving for example "COMMAND <id> SUCCESS".
			lines.add(s.getTaskType() + " " + status.getField(type.findFieldByName("taskId")) + " "
					+ status.getField(type.findFieldByName("status")));
		}
		return lines;
	}

	static EdgeGatewayResponse tasks(Object... typeAndIds) {
		EdgeGatewayResponse.Builder response = EdgeGatewayResponse.newBuilder();
		// Takes type and id pairs and builds the task list of a scripted answer from them.
		for (int i = 0; i < typeAndIds.length; i += 2) {
			response.addTaskBuilder().setTaskType((TaskType) typeAndIds[i]).setTaskId((String) typeAndIds[i + 1]);
		}
		return response.build();
	}

	static void deleteTree(File file) {
		// listFiles returns null for a missing path or a plain file, so the recursion stops there;
		// failed deletes are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}

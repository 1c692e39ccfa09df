/*
 * Drives each job of a running GatewayService end to end, from start-up and periodic sync through
 * task acknowledgement and dispatch, status upload, recovery after a failed round, device detail
 * intervals, capabilities, live reconfiguration, enrollment events and stopping, and finally
 * checks that every message key and configuration label has its text. Each test calls start() with
 * optional setting overrides and then takes the requests the recording cloud received, one at a
 * time and in posting order, with next(). Calling awaitIdle() before a manual syncGateway() lets
 * the current round finish, so the request taken next belongs to the new round. Task files copied
 * into the task folder are handed to the CloudStandIn server, and the test expects that folder to
 * be empty once they are done.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.osgi.service.event.Event;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.standin.CapabilityStandIn;
import com.ge.dspmicro.standin.TaskDispatcherStandIn;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * One test for each job of the gateway, joined to the stand-ins as the host joins it.
 */
public class GatewayJobsTest extends GatewayTestSupport {
	/**
	 * Command statuses with this id are uploaded to the cloud, while a command status whose id is
	 * not in this form is posted as a local event instead (see GatewayRulesTest).
	 */
	static final String GUID = "3f2b8c1e-5d4a-4e6f-9a7b-1c2d3e4f5a6b";

	@Test
	public void startReadsTheSettingsBindsTheConfigurationAndSyncsAtOnce() throws Exception {
		// The interval is given as a string here and as a number in other tests, and either form
		// must reach the request as the number 1234.
		start("pollingInterval", "1234");
		// The location comes from the mocked bundle that context() builds.
		verify(securityUtils).bindConfigurationToBundle(GatewayService.SERVICE_PID, "file:gateway.jar");
		// The first request arrives right after activation, without waiting for the interval of
		// 1234.
		EdgeGatewayRequest request = next();
		assertEquals("device-1", request.getDeviceId());
		assertEquals("uuid-1", request.getDeviceUUID());
		assertEquals(1, request.getNumberOfTasks());
		assertEquals(1234, request.getSyncInterval());
		assertTrue(gateway.isRunning());
	}

	@Test
	public void syncsEveryPollingIntervalAndSignalsTheConnection() throws Exception {
		// With an interval of 1, a second request must follow on its own.
		start("pollingInterval", 1);
		next();
		long first = System.currentTimeMillis();
		next();
		// This allows 100 ms of slack under one second between taking the first request and the
		// second.
		assertTrue(System.currentTimeMillis() - first >= 900);
		// The signal file appears once a round has succeeded.
		await(CONNECTED::exists);
		assertTrue(gateway.isConnected());
		// A 200 without a body ends the round as well.
		awaitIdle();
		cloud.answer(200, null);
		gateway.syncGateway();
		next();
		awaitIdle();
		// A bodyless 200 brings no tasks, so the round posts nothing after its sync request.
		assertTrue(cloud.requests.isEmpty());
	}

	@Test
	public void cloudTasksAreAcknowledgedThenDispatchedAndOtherIsNotSupported() throws Exception {
		// One dispatcher serves all three task families, and it reports statuses back through the
		// gateway it is given here.
		TaskDispatcherStandIn dispatcher = new TaskDispatcherStandIn();
		dispatcher.setCloudGateway(gateway);
		gateway.setICommandDispatcherService(dispatcher);
		gateway.setIPackageDispatcherService(dispatcher);
		gateway.setIAnalyticsDispatcherService(dispatcher);
		// Every file in stubs/tasks becomes a task that the cloud hands out on the first sync.
		for (File task : new File("stubs/tasks").listFiles()) {
			Files.copy(task.toPath(), new File(taskFolder, task.getName()).toPath());
		}
		start();
		next();
		awaitIdle();
		List<List<String>> sent = new ArrayList<List<String>>();
		// All requests are drained so that the order of statuses across requests can be checked.
		while (!cloud.requests.isEmpty()) {
			sent.add(statuses(cloud.requests.poll()));
		}
		for (String task : new String[] { "COMMAND " + GUID, "CONFIGURATION configuration-1",
				"APPLICATION application-1", "CONTAINER container-1", "ANALYTICS analytics-1" }) {
			int acknowledged = indexOf(sent, task + " ACKNOWLEDGED");
			// indexOf returns -1 when a status is missing: a missing ACKNOWLEDGED fails the first
			// check, and a missing SUCCESS makes the second index -1, so the comparison fails. For
			// example, ACKNOWLEDGED in request 1 and SUCCESS in request 3 passes.
			assertTrue(task, acknowledged >= 0 && acknowledged < indexOf(sent, task + " SUCCESS"));
		}
		// No dispatcher takes OTHER tasks, so this one is answered as not supported.
		assertTrue(indexOf(sent, "OTHER other-1 NOTSUPPORTED") >= 0);
		// Every task file has been taken from the folder.
		assertEquals(0, taskFolder.list().length);
	}

	/**
	 * Returns the position of the first request that holds the status, or -1.
	 */
	private static int indexOf(List<List<String>> sent, String status) {
		for (int i = 0; i < sent.size(); i++) {
			if (sent.get(i).contains(status)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void submittedStatusesAreStoredAndUploadedWithTheNextSync() throws Exception {
		start();
		next();
		awaitIdle();
		// The store is bound after the first round, so the four statuses below go into it rather
		// than into memory.
		gateway.setStoreForward(store);
		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("d-1").setStatus(TaskStatus.SUCCESS).build());
		gateway.submitStatus(CommandStatus.newBuilder().setTaskId(GUID).setStatus(TaskStatus.SUCCESS).build());
		// A package status carries its task type as a separate argument.
		gateway.submitStatus(PackageStatus.newBuilder().setTaskId("p-1").setStatus(TaskStatus.SUCCESS).build(),
				TaskType.CONTAINER);
		gateway.submitStatus(EdgeAnalyticsTaskStatus.newBuilder().setTaskId("a-1").setStatus(TaskStatus.SUCCESS).build());
		assertEquals(4, store.count());
		// By default, submitting does not upload (config() sets uploadTaskStatusOnSubmitEnabled to
		// false), so nothing arrives within 300 ms.
		assertNoRequest(300);
		gateway.syncGateway();
		assertEquals(
				"[OTHER d-1 SUCCESS, COMMAND " + GUID + " SUCCESS, CONTAINER p-1 SUCCESS, ANALYTICS a-1 SUCCESS]",
				statuses(next()).toString());
		// A successful upload empties the store.
		assertEquals(0, store.count());
	}

	@Test
	public void uploadOnSubmitSendsAStatusAtOnce() throws Exception {
		start("uploadTaskStatusOnSubmitEnabled", "true");
		next();
		awaitIdle();
		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("d-1").setStatus(TaskStatus.SUCCESS).build());
		// With the setting on, the submit itself posts a request, with no syncGateway call.
		assertEquals("[OTHER d-1 SUCCESS]", statuses(next()).toString());
	}

	@Test
	public void aFailedSyncKeepsTheStatusesAndDropsTheConnection() throws Exception {
		start();
		next();
		await(CONNECTED::exists);
		// The next post returns null, as if the server could not be reached.
		cloud.script.add(UNREACHABLE);
		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("d-1").setStatus(TaskStatus.SUCCESS).build());
		gateway.syncGateway();
		// The failing round still carried the status.
		assertEquals("[OTHER d-1 SUCCESS]", statuses(next()).toString());
		// A failed round removes the signal file and clears the connected flag.
		await(() -> !CONNECTED.exists() && !gateway.isConnected());
		gateway.syncGateway();
		// The status was kept and goes out again; this round reaches the server, which restores
		// the connection.
		assertEquals("[OTHER d-1 SUCCESS]", statuses(next()).toString());
		await(CONNECTED::exists);
		assertTrue(gateway.isConnected());
	}

	@Test
	public void deviceDetailsFollowTheirUploadIntervals() throws Exception {
		// Device status becomes due every 1, while machine and docker info keep the long defaults
		// from config().
		start("deviceStatusUploadInterval", 1);
		EdgeGatewayRequest request = next();
		// The first round carries all three details.
		assertTrue(request.hasDeviceStatus() && request.hasMachineInfo() && request.hasDockerInfo());
		awaitIdle();
		gateway.syncGateway();
		request = next();
		assertTrue(request.hasDeviceInfo() && request.hasSoftwareInfoList() && request.hasDeviceProperties()
				&& request.hasEdgeAlertList());
		// The second round comes before any of the three intervals has passed, so they are left
		// out.
		assertFalse(request.hasDeviceStatus() || request.hasMachineInfo() || request.hasDockerInfo());
		awaitIdle();
		// Waits past the device status interval of 1.
		Thread.sleep(1100);
		// Makes docker info due again although its own interval has not passed.
		gateway.resetDockerInfoSyncTime();
		gateway.syncGateway();
		request = next();
		assertTrue(request.hasDeviceStatus() && request.hasDockerInfo());
		// Machine info is still not due.
		assertFalse(request.hasMachineInfo());
		awaitIdle();
		// A refresh posts a request carrying all three details at once.
		gateway.refreshDeviceDetail();
		request = next();
		assertTrue(request.hasDeviceStatus() && request.hasMachineInfo() && request.hasDockerInfo());
		awaitIdle();
		gateway.syncGateway();
		// After the refresh, machine info is not due again in the following round.
		assertFalse(next().hasMachineInfo());
	}

	@Test
	public void capabilitiesAreAdvertisedUntilTheirServiceLeaves() throws Exception {
		CapabilityStandIn capability = new CapabilityStandIn();
		// The capability service advertises extra at version 1.2.
		capability.activate(context(props("capabilities", "extra:1.2")));
		gateway.addServiceCapability(capability);
		start();
		assertEquals("{analytics=1.0.0, application=1.0.0, command=2.0.0, configuration=1.0.0, container=1.1.0, extra=1.2}",
				new TreeMap<String, String>(nextWithCapabilities().getCapabilityMap()).toString());
		gateway.removeServiceCapability(capability);
		// Once the service is removed, a later request no longer lists extra.
		assertFalse(nextWithCapabilities().containsCapability("extra"));
		CapabilityStandIn other = new CapabilityStandIn();
		other.activate(context(props("capabilities", "other:2")));
		gateway.addServiceCapability(other);
		assertTrue(nextWithCapabilities().containsCapability("other"));
	}

	/**
	 * Skips requests without capabilities and returns the first that has some; next() fails the
	 * test if none arrives within 5 seconds.
	 */
	private EdgeGatewayRequest nextWithCapabilities() throws InterruptedException {
		EdgeGatewayRequest request = next();
		while (request.getCapabilityCount() == 0) {
			request = next();
		}
		return request;
	}

	@Test
	public void aChangedConfigurationTakesEffectWhileRunning() throws Exception {
		start();
		next();
		awaitIdle();
		// Every modified call is followed by a request, and this one already reports the new
		// interval.
		gateway.modified(context(config("pollingInterval", 1)));
		assertEquals(1, next().getSyncInterval());
		next();
		awaitIdle();
		// An interval of 0 stops periodic polling after the request that the change itself causes,
		// so nothing follows for 1.5 seconds.
		gateway.modified(context(config("pollingInterval", 0)));
		next();
		assertNoRequest(1500);
		// Setting 1 again restores polling, so two requests follow.
		gateway.modified(context(config("pollingInterval", 1)));
		next();
		next();
	}

	@Test
	public void clientCredentialsEnrollmentStartsASync() throws Exception {
		start();
		next();
		awaitIdle();
		String topic = "com/ge/dspmicro/device/ClientIdentity/ENROLLED";
		// An enrollment event whose authMode is CLIENT_CREDENTIALS starts a sync.
		gateway.handleEvent(new Event(topic, (Map<String, ?>) props("authMode", AuthMode.CLIENT_CREDENTIALS)));
		next();
		awaitIdle();
		// The same topic without authMode starts nothing.
		gateway.handleEvent(new Event(topic, (Map<String, ?>) props()));
		assertNoRequest(500);
	}

	@Test
	public void stopEndsPollingReleasesTheClientAndRemovesTheSignal() throws Exception {
		start("pollingInterval", 1);
		next();
		await(CONNECTED::exists);
		// Stopping clears the running state, removes the signal file and releases the HTTP client
		// exactly once.
		gateway.deactivate(context);
		assertFalse(gateway.isRunning());
		assertFalse(CONNECTED.exists());
		assertEquals(1, cloud.deleted);
		// Requests queued before the stop are dropped, so the 1.5 second silence check covers only
		// the time after it.
		cloud.requests.clear();
		assertNoRequest(1500);
	}

	@Test
	public void runningNeedsAnHttpClientAndAnEnrolledIdentity() throws Exception {
		assertFalse(gateway.isRunning());
		start();
		next();
		assertTrue(gateway.isRunning());
		// Running requires a bound client factory, and binding it again restores the running state
		// without another activate.
		gateway.unsetPredixCloudHttpClientFactory(cloud);
		assertFalse(gateway.isRunning());
		gateway.setPredixCloudHttpClientFactory(cloud);
		assertTrue(gateway.isRunning());
		// Losing the identity also stops the running state.
		gateway.unsetClientIdentity(null);
		assertFalse(gateway.isRunning());
	}

	@Test
	public void everyMessageAndLabelHasItsText() throws Exception {
		Properties texts = new Properties();
		texts.load(getClass().getResourceAsStream("/CloudGatewayResources.properties"));
		// Captures each quoted literal that starts with GatewayService., GatewaySync. or
		// GatewayThread., such as "GatewayThread.retry.count", in the main sources.
		Matcher keys = Pattern.compile("\"(Gateway(Service|Sync|Thread)\\.[^\"]+)\"").matcher("");
		TreeSet<String> missing = new TreeSet<String>();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		for (String source : new File("src/main/java/com/ge/dspmicro/cloud/gateway/impl").list()) {
			keys.reset(new String(Files.readAllBytes(Paths.get("src/main/java/com/ge/dspmicro/cloud/gateway/impl", source))));
			while (keys.find()) {
				if (!texts.containsKey(keys.group(1))) {
					missing.add(keys.group(1));
				}
			}
		}
		Properties labels = new Properties();
		labels.load(getClass().getResourceAsStream("/OSGI-INF/l10n/bundle.properties"));
		// The configuration's name and each setting's name and description are added as needed,
		// then removed below when they are a "%" reference to a key in bundle.properties; any
		// entry left over fails the test.
		missing.add(GatewayService.Configuration.class.getAnnotation(Meta.OCD.class).name());
		for (Method setting : GatewayService.Configuration.class.getMethods()) {
			Meta.AD ad = setting.getAnnotation(Meta.AD.class);
			missing.add(ad.name());
			missing.add(ad.description());
		}
		for (Object label : labels.keySet()) {
			missing.remove("%" + label);
		}
		assertEquals("[]", missing.toString());
		// The task type argument is filled into the message.
		assertEquals("Task type OTHER is not supported.",
				CloudGatewayResources.getInstance().getString("GatewayService.tasktype_notsupported", TaskType.OTHER));
	}
}

/*
 * Checks the rules that the gateway's jobs rest on: the timing and retry mode of GatewayThread,
 * tried against a mocked ICloudGateway, and, through the shared start()/next() harness, how
 * GatewayService handles failed rounds, missing dispatchers, backup files and the statuses it is
 * handed. The last test checks how CloudGatewayResources fills in arguments and handles unknown
 * keys. The thread tests build their threads directly and must shut each one down, because they
 * are never tied to a gateway.
 */
package com.ge.dspmicro.cloud.gateway.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.service.event.Event;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.cloud.gateway.api.internal.CloudGatewayConstants;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDetails;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsAppStatusMap;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.EdgeGatewayRequest;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * The rules that the gateway's jobs rest on.
 */
public class GatewayRulesTest extends GatewayTestSupport {
	/**
	 * The gateway writes the details of a failed round into this folder and sends them again from
	 * it.
	 */
	static final File BACKUP_FOLDER = new File(CloudGatewayConstants.CLOUD_GATEWAY_FILE_PATH);
	static final File ANALYTICS_BACKUP = new File(BACKUP_FOLDER, "analytics_app_status");

	/**
	 * Builds a running thread with an interval of 3600, so that within a test only its first sync
	 * and retry mode can call the target. It returns only after that first sync, waiting up to one
	 * second for it.
	 */
	private static GatewayThread thread(ICloudGateway target, int retryInterval, int maxRetries) {
		GatewayThread thread = new GatewayThread();
		thread.setCloudGateway(target);
		thread.setPollingInterval(3600);
		thread.setRetryParams(retryInterval, maxRetries);
		thread.start();
		verify(target, timeout(1000)).syncGateway();
		return thread;
	}

	@Test
	public void retryModeCountsUpToMaxRetriesThenReturnsToThePollingInterval() throws Exception {
		ICloudGateway target = mock(ICloudGateway.class);
		GatewayThread thread = thread(target, 1, 2);
		thread.retryMode();
		// 3.6 seconds gives the two retries time to run and shows that no further call follows
		// before the long interval.
		Thread.sleep(3600);
		thread.shutdown();
		// The first sync, then two retries a second apart; the third wake-up goes back to normal mode.
		verify(target, times(3)).syncGateway();
	}

	@Test
	public void retryModeNeedsBothSettingsPositive() throws Exception {
		ICloudGateway noInterval = mock(ICloudGateway.class);
		ICloudGateway noRetries = mock(ICloudGateway.class);
		// A retry interval of 0 or a maximum of 0 turns retryMode into a no-op, so each target
		// sees only the first sync.
		GatewayThread first = thread(noInterval, 0, 2);
		GatewayThread second = thread(noRetries, 1, 0);
		first.retryMode();
		second.retryMode();
		Thread.sleep(1500);
		first.shutdown();
		second.shutdown();
		verify(noInterval, times(1)).syncGateway();
		verify(noRetries, times(1)).syncGateway();
	}

	@Test
	public void theLongestAndTheDefaultPollingIntervalKeepTheThreadSleeping() throws Exception {
		GatewayThread thread = thread(mock(ICloudGateway.class), 0, 0);
		// Even with the longest interval, the thread must be in a timed wait 300 ms later.
		thread.setPollingInterval(GatewayService.MAX_POLLING_INTERVAL);
		ICloudGateway target = mock(ICloudGateway.class);
		// With no interval set, a thread syncs once and then does not call again within that time.
		GatewayThread unset = new GatewayThread();
		unset.setCloudGateway(target);
		unset.start();
		Thread.sleep(300);
		assertEquals(Thread.State.TIMED_WAITING, thread.getState());
		thread.shutdown();
		unset.shutdown();
		verify(target, times(1)).syncGateway();
	}

	@Test
	public void tasksOfAFailedRoundAreNotDispatched() throws Exception {
		ICommandDispatcher dispatcher = mock(ICommandDispatcher.class);
		gateway.setICommandDispatcherService(dispatcher);
		start();
		next();
		awaitIdle();
		// The sync is answered with a command task, then the acknowledgement post gets a 500.
		cloud.answer(200, tasks(TaskType.COMMAND, GatewayJobsTest.GUID));
		cloud.answer(500, null);
		gateway.syncGateway();
		next();
		// The second request is the acknowledgement; its failure fails the round and drops the
		// connection.
		assertEquals("[COMMAND " + GatewayJobsTest.GUID + " ACKNOWLEDGED]", statuses(next()).toString());
		await(() -> !gateway.isConnected());
		awaitIdle();
		gateway.syncGateway();
		next();
		awaitIdle();
		// The task from the failed round is never dispatched, not even after a later successful
		// round.
		verify(dispatcher, never()).dispatchCommand(any());
	}

	@Test
	public void tasksWithoutTheirDispatcherAreNotSupported() throws Exception {
		start();
		next();
		awaitIdle();
		// No dispatchers are bound, so none of these three tasks can be run.
		cloud.answer(200, tasks(TaskType.COMMAND, GatewayJobsTest.GUID, TaskType.CONFIGURATION, "p-1",
				TaskType.ANALYTICS, "a-1"));
		gateway.syncGateway();
		next();
		// The second request is the acknowledgement of the tasks.
		next();
		awaitIdle();
		gateway.syncGateway();
		// The NOTSUPPORTED statuses are uploaded with the following round.
		assertEquals("[COMMAND " + GatewayJobsTest.GUID + " NOTSUPPORTED, CONFIGURATION p-1 NOTSUPPORTED, "
				+ "ANALYTICS a-1 NOTSUPPORTED]", statuses(next()).toString());
	}

	@Test
	public void detailsOfAFailedRoundAreSentFromTheirBackupFiles() throws Exception {
		IAnalyticsDetails analytics = mock(IAnalyticsDetails.class);
		when(analytics.getAnalyticsAppStatus()).thenReturn(appStatus("RUNNING"));
		gateway.addAnalyticsDetail(analytics);
		// The very first round fails, so its details go to the backup folder.
		cloud.script.add(UNREACHABLE);
		start();
		EdgeGatewayRequest failed = next();
		// The round must have ended before its backup files are checked.
		await(() -> !gateway.isConnected() && !gateway.sync.isSyncing());
		assertTrue(ANALYTICS_BACKUP.exists());
		// Exactly one device details backup file is written.
		assertEquals(1, BACKUP_FOLDER.list((dir, name) -> name.startsWith("device_details_")).length);
		// The live status changes, but the retry must still send the values backed up from the
		// failed round.
		when(analytics.getAnalyticsAppStatus()).thenReturn(appStatus("STOPPED"));
		gateway.syncGateway();
		EdgeGatewayRequest retried = next();
		assertEquals(failed.getDeviceStatus(), retried.getDeviceStatus());
		assertEquals(appStatus("RUNNING"), retried.getAnalyticsAppStatusMap());
		// After the successful retry, one entry is left in the folder and the connection is back.
		await(() -> BACKUP_FOLDER.list().length == 1 && CONNECTED.exists());
		gateway.syncGateway();
		// Once the backup has been used, the live status is read again.
		assertEquals(appStatus("STOPPED"), next().getAnalyticsAppStatusMap());
	}

	private static EdgeAnalyticsAppStatusMap appStatus(String status) {
		return EdgeAnalyticsAppStatusMap.newBuilder().putAppStatusMap("app", status).build();
	}

	@Test
	public void statusesKeptInMemoryMoveToTheStoreWhenItBinds() throws Exception {
		start();
		next();
		awaitIdle();
		gateway.submitStatus(DefaultStatus.newBuilder().setTaskId("d-1").setStatus(TaskStatus.SUCCESS).build());
		// A status submitted before the store is bound is kept in memory, and binding the store
		// moves it in.
		gateway.setStoreForward(store);
		assertEquals(1, store.count());
		gateway.syncGateway();
		assertEquals("[OTHER d-1 SUCCESS]", statuses(next()).toString());
		// The upload empties the store.
		assertEquals(0, store.count());
	}

	@Test
	public void incompleteStatusesAreRefusedAndNonGuidCommandsBecomeEvents() throws Exception {
		start();
		next();
		awaitIdle();
		// Events from start() are forgotten, so only the single event below is counted.
		clearInvocations(eventAdmin);
		gateway.setStoreForward(store);
		// Null statuses, a package status with a null task type, and statuses without a task id
		// are refused, so none of them reaches the store.
		gateway.submitStatus((DefaultStatus) null);
		gateway.submitStatus((CommandStatus) null);
		gateway.submitStatus((EdgeAnalyticsTaskStatus) null);
		gateway.submitStatus((PackageStatus) null, TaskType.APPLICATION);
		gateway.submitStatus(PackageStatus.newBuilder().setTaskId("p-1").build(), null);
		gateway.submitStatus(EdgeAnalyticsTaskStatus.newBuilder().setStatus(TaskStatus.SUCCESS).build());
		gateway.submitStatus(CommandStatus.newBuilder().setStatus(TaskStatus.SUCCESS).build());
		// A command id not in GUID form is posted as an event, which carries the same status
		// object, instead of being stored.
		CommandStatus local = CommandStatus.newBuilder().setTaskId("42").setStatus(TaskStatus.SUCCESS).build();
		gateway.submitStatus(local);
		assertEquals(0, store.count());
		ArgumentCaptor<Event> event = ArgumentCaptor.forClass(Event.class);
		verify(eventAdmin).postEvent(event.capture());
		assertEquals("com/ge/dspmicro/device/api/frameworkcomm/ICommandDispatcher/COMMAND_STATUS",
				event.getValue().getTopic());
		assertEquals(local, event.getValue().getProperty("status"));
	}

	@Test
	public void resourcesFillArgumentsAndAnswerTheKeyWhenMissing() {
		CloudGatewayResources resources = CloudGatewayResources.getInstance();
		// Arguments fill the placeholders of the message.
		assertEquals("Retry 3 of 2592000.", resources.getString("GatewayThread.retry.count", 3, 2592000));
		// An unknown key is answered with the key itself.
		assertEquals("No.such.key", resources.getString("No.such.key"));
		// An unknown key given an argument leaves no unfilled placeholder in its answer.
		assertFalse(resources.getString("No.such.key", 1).contains("{"));
	}
}

// Stand-in for the device platform's command, package and analytics task frameworks, which are
// not available here.
package com.ge.dspmicro.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDetails;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDispatcher;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsAppStatusMap;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTask;
import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandTask;
import com.ge.predixmachine.datamodel.gateway.TaskStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;
import com.ge.predixmachine.datamodel.packagecomm.PackageTask;

/**
 * Logs each task it receives and reports it done through the gateway. It is immediate and holds
 * the gateway through an optional dynamic reference, so the gateway starts with the host, as it
 * does on the device where the platform's bundles use it.
 */
@Component(name = "com.ge.dspmicro.standin.dispatcher", immediate = true,
		provide = { ICommandDispatcher.class, IPackageDispatcher.class, IAnalyticsDispatcher.class, IAnalyticsDetails.class })
public class TaskDispatcherStandIn implements ICommandDispatcher, IPackageDispatcher, IAnalyticsDispatcher, IAnalyticsDetails {
	private static final Logger LOGGER = LoggerFactory.getLogger(TaskDispatcherStandIn.class);
	private volatile ICloudGateway gateway;
	private final Map<String, String> analyticsStatus = new ConcurrentHashMap<String, String>();

	@Reference(type = '?')
	public void setCloudGateway(ICloudGateway gateway) {
		this.gateway = gateway;
	}

	public void unsetCloudGateway(ICloudGateway gateway) {
		this.gateway = null;
	}

	@Override
	public void dispatchCommand(CommandTask command) {
		LOGGER.info("Command task received: {}", command);
		gateway.submitStatus(CommandStatus.newBuilder().setTaskId(command.getTaskId()).setStatus(TaskStatus.SUCCESS)
				.setStatusMessage("Command " + command.getName() + " done").build());
	}

	@Override
	public void dispatchPackage(PackageTask pkg, TaskType taskType) {
		LOGGER.info("{} task received: {}", taskType, pkg);
		gateway.submitStatus(PackageStatus.newBuilder().setTaskId(pkg.getTaskId()).setStatus(TaskStatus.SUCCESS)
				.setStatusMessage(taskType + " " + pkg.getName() + " installed").build(), taskType);
	}

	@Override
	public void dispatchAnalyticsTask(String taskId, EdgeAnalyticsTask task) {
		LOGGER.info("Analytics task {} received: {}", taskId, task);
		analyticsStatus.put(taskId, task.getName() + " " + TaskStatus.SUCCESS);
		gateway.submitStatus(EdgeAnalyticsTaskStatus.newBuilder().setTaskId(taskId).setStatus(TaskStatus.SUCCESS)
				.setStatusMessage("Analytics " + task.getName() + " done").build());
	}

	@Override
	public EdgeAnalyticsAppStatusMap getAnalyticsAppStatus() {
		return EdgeAnalyticsAppStatusMap.newBuilder().putAllAppStatusMap(analyticsStatus).build();
	}
}

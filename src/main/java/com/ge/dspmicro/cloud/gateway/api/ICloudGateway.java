package com.ge.dspmicro.cloud.gateway.api;

import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTaskStatus;
import com.ge.predixmachine.datamodel.commandcomm.CommandStatus;
import com.ge.predixmachine.datamodel.defaultcomm.DefaultStatus;
import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageStatus;

/**
 * <p>
 * Define the public methods of the cloud gateway.
 * </p>
 */
public interface ICloudGateway {

	/**
	 * Determine if the cloud gateway is running.
	 * 
	 * @return {@code true} if the gateway is running.
	 */
	public boolean isRunning();
	
	/**
	 * Determine if the cloud gateway is connected to the cloud gateway service.
	 * 
	 * @return {@code true} if the cloud gateway is connected.
	 */
	public boolean isConnected();

	/**
	 * Trigger an immediate synchronization with the cloud.
	 */
	public void syncGateway();
	
	/**
	 * Submit a gateway default task status update.
	 * 
	 * @param status
	 *            the status.
	 */
	public void submitStatus(final DefaultStatus status);

	/**
	 * Submit a gateway command task status update.
	 * 
	 * @param status
	 *            the status.
	 */
	public void submitStatus(final CommandStatus status);

	/**
	 * Submit a gateway package task status update.
	 * 
	 * @param status
	 *            the status.
	 * @param taskType
	 *            the task type.
	 */
	public void submitStatus(final PackageStatus status, final TaskType taskType);

	/**
	 * Submit an edge analytics task status update.
	 *
	 * @param status
	 *            the status.
	 */
	public void submitStatus(final EdgeAnalyticsTaskStatus status);
	
	/**
	 * Reset the docker info sync time.
	 */
	public void resetDockerInfoSyncTime();

	/**
	 * Force a refresh of the device details.
	 */
	public void refreshDeviceDetail();

}

package com.ge.dspmicro.cloud.gateway.api.internal;

import com.ge.predixmachine.datamodel.gateway.EdgeGatewayTask;
import com.ge.predixmachine.datamodel.gateway.Status;

import java.util.List;

/**
 *
 * Gateway callback methods.  The cloud gateway implementation should implement these methods.
 *
 */
public interface IGatewayCallback {

	/**
	 * Get pending status for completed tasks.
	 * 
	 * @return a list of pending statuses.  
	 */
	List<Status> getAllCompletedTaskStatus();

	/**
	 * Process the task that is returned by the cloud.
	 * 
	 * @param task the gateway task
	 */
	void processTask(EdgeGatewayTask task);
	
	/**
	 * Return status to the cloud.
	 * 
	 * @param statuses - a list of statuses to be sent to cloud
	 */
	void returnStatus(List<Status> statuses);

	/**
	 * Get the polling interval to be used to poll for task from the cloud.
	 * 
	 * @return the polling interval in seconds.
	 */
	int getSyncInterval();
	
	/**
	 * Notification that connection to cloud failed.
	 */
	void connectFail();
	
	/**
	 * Notification that connection to cloud was successful.
	 */
	void connectSuccess();
}

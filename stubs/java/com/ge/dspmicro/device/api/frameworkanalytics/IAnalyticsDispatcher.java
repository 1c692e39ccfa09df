// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.frameworkanalytics;

import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsTask;

/**
 * Runs analytics tasks received from the cloud.
 */
public interface IAnalyticsDispatcher {
	String ANALYTICS_CAPABILITY_KEY = "analytics";

	void dispatchAnalyticsTask(String taskId, EdgeAnalyticsTask task);
}

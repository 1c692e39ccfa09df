// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.frameworkanalytics;

import com.ge.predixmachine.datamodel.analyticscomm.EdgeAnalyticsAppStatusMap;

/**
 * Reports the status of the analytics applications.
 */
public interface IAnalyticsDetails {
	EdgeAnalyticsAppStatusMap getAnalyticsAppStatus();
}

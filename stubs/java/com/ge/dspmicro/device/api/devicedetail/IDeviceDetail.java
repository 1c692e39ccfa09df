// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.devicedetail;

import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

/**
 * The details of the device that are uploaded to the cloud.
 */
public interface IDeviceDetail {
	DeviceInfo getDeviceInfo();

	DeviceStatus getDeviceStatus();

	SoftwareInfoList getSoftwareInfo();

	MachineInfo getMachineInfo();

	DockerInfo getDockerInfo();

	DeviceProperties getDeviceProperties();

	EdgeAlertList getEdgeAlerts();
}

// Stand-in for the device platform's device detail service, which is not available here.
package com.ge.dspmicro.standin;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.cloud.gateway.api.internal.CloudGatewayConstants;
import com.ge.dspmicro.device.api.devicedetail.IDeviceDetail;
import com.ge.predixmachine.datamodel.gateway.DeviceInfo;
import com.ge.predixmachine.datamodel.gateway.DeviceProperties;
import com.ge.predixmachine.datamodel.gateway.DeviceStatus;
import com.ge.predixmachine.datamodel.gateway.DockerInfo;
import com.ge.predixmachine.datamodel.gateway.EdgeAlertList;
import com.ge.predixmachine.datamodel.gateway.MachineInfo;
import com.ge.predixmachine.datamodel.gateway.SoftwareInfoList;

/**
 * Describes this machine and JVM; the installed bundles are the software.
 */
@Component(name = "com.ge.dspmicro.standin.devicedetail")
public class DeviceDetailStandIn implements IDeviceDetail {
	private static final String[] PROPERTIES = { "java.vendor", "user.name", "user.timezone", "file.encoding" };
	private BundleContext context;

	@Activate
	public void activate(ComponentContext ctx) {
		context = ctx.getBundleContext();
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return DeviceInfo.newBuilder().setHostName(Settings.hostName())
				.setOsName(System.getProperty("os.name")).setOsVersion(System.getProperty("os.version")).build();
	}

	@Override
	public DeviceStatus getDeviceStatus() {
		return DeviceStatus.newBuilder().setUpTime(ManagementFactory.getRuntimeMXBean().getUptime())
				.setFreeMemory(Runtime.getRuntime().freeMemory())
				.setSystemLoad(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()).build();
	}

	@Override
	public SoftwareInfoList getSoftwareInfo() {
		SoftwareInfoList.Builder list = SoftwareInfoList.newBuilder();
		for (Bundle bundle : context.getBundles()) {
			list.addSoftwareInfoBuilder().setName(bundle.getSymbolicName()).setVersion(bundle.getVersion().toString());
		}
		return list.build();
	}

	@Override
	public MachineInfo getMachineInfo() {
		return MachineInfo.newBuilder().setArchitecture(System.getProperty("os.arch"))
				.setProcessors(Runtime.getRuntime().availableProcessors()).setMaxMemory(Runtime.getRuntime().maxMemory())
				.setJavaVersion(System.getProperty("java.version")).build();
	}

	@Override
	public DockerInfo getDockerInfo() {
		return DockerInfo.newBuilder().setDockerEnabled(Boolean.parseBoolean(System.getenv("PREDIX_MACHINE_DOCKER_ENABLED")))
				.setInContainer(new File("/.dockerenv").exists()).build();
	}

	@Override
	public DeviceProperties getDeviceProperties() {
		DeviceProperties.Builder properties = DeviceProperties.newBuilder();
		for (String key : PROPERTIES) {
			properties.putProperty(key, System.getProperty(key, ""));
		}
		return properties.build();
	}

	/**
	 * One alert while less than a tenth of the data folder's disk is free.
	 */
	@Override
	public EdgeAlertList getEdgeAlerts() {
		EdgeAlertList.Builder alerts = EdgeAlertList.newBuilder();
		File data = new File(CloudGatewayConstants.DATA_ROOT_FOLDER);
		if (data.getUsableSpace() * 10 < data.getTotalSpace()) {
			alerts.addEdgeAlertBuilder().setSeverity("WARNING")
					.setMessage("Low disk space: " + data.getUsableSpace() / (1024 * 1024) + " MiB free for " + data);
		}
		return alerts.build();
	}
}

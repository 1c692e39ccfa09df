// Stand-in for the device platform's type of the same name, which is not available here.
package com.ge.dspmicro.device.api.frameworkpkg;

import com.ge.predixmachine.datamodel.gateway.TaskType;
import com.ge.predixmachine.datamodel.packagecomm.PackageTask;

/**
 * Installs configuration, application and container packages received from the cloud.
 */
public interface IPackageDispatcher {
	String APPLICATION_CAPABILITY_KEY = "application";
	String CONFIGURATION_CAPABILITY_KEY = "configuration";
	String CONTAINER_CAPABILITY_KEY = "container";

	void dispatchPackage(PackageTask pkg, TaskType taskType);
}

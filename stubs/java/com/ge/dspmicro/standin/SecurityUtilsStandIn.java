// Stand-in for the device platform's security utilities, which are not available here.
package com.ge.dspmicro.standin;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;

/**
 * Binds configurations to bundles through ConfigurationAdmin.
 */
@Component(name = "com.ge.dspmicro.standin.securityutils")
public class SecurityUtilsStandIn implements ISecurityUtils {
	private ConfigurationAdmin configAdmin;

	@Reference
	public void setConfigAdmin(ConfigurationAdmin configAdmin) {
		this.configAdmin = configAdmin;
	}

	@Override
	public void bindConfigurationToBundle(String pid, String location) {
		try {
			configAdmin.getConfiguration(pid, null).setBundleLocation(location);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

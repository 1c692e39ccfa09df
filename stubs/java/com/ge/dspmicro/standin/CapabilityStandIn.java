// Stand-in for a device platform service that advertises a capability; none is available here.
package com.ge.dspmicro.standin;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.component.ComponentContext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.device.api.capability.ICapability;

/**
 * Advertises the capabilities of the setting capabilities, written name:version,name:version.
 */
@Component(name = "com.ge.dspmicro.standin.capability")
public class CapabilityStandIn implements ICapability {
	private final Map<String, String> capability = new HashMap<String, String>();

	@Activate
	public void activate(ComponentContext ctx) {
		for (String entry : Settings.get(ctx, "capabilities", "").split(",")) {
			String[] nameVersion = entry.split(":", 2);
			if (nameVersion.length == 2) {
				capability.put(nameVersion[0].trim(), nameVersion[1].trim());
			}
		}
	}

	@Override
	public Map<String, String> getCapability() {
		return capability;
	}
}

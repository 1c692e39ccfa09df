// Stand-in for the device platform's client identity service, which is not available here.
package com.ge.dspmicro.standin;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;

/**
 * The device is enrolled once a cloud base URL is set (setting cloudUrl, by default the cloud
 * stand-in on this machine); device id and UUID come from the settings deviceId and deviceUUID.
 * On activation it announces the enrollment through EventAdmin.
 */
@Component(name = "com.ge.dspmicro.standin.clientidentity", immediate = true)
public class ClientIdentityStandIn implements IClientIdentity {
	private EventAdmin eventAdmin;
	private String cloudUrl;
	private String deviceId;
	private String deviceUUID;

	@Activate
	public void activate(ComponentContext ctx) {
		cloudUrl = Settings.get(ctx, "cloudUrl", "http://localhost:8080");
		deviceId = Settings.get(ctx, "deviceId", Settings.hostName());
		deviceUUID = Settings.get(ctx, "deviceUUID", UUID.nameUUIDFromBytes(deviceId.getBytes()).toString());
		if (isEnrolled()) {
			eventAdmin.postEvent(new Event("com/ge/dspmicro/device/ClientIdentity/ENROLLED",
					Collections.singletonMap("authMode", AuthMode.CLIENT_CREDENTIALS)));
		}
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Override
	public boolean isEnrolled() {
		return !cloudUrl.isEmpty();
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceUUID() {
		return deviceUUID;
	}

	@Override
	public URI getCloudURI(String path) {
		return URI.create(cloudUrl + path);
	}
}

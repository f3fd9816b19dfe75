/*
 * Immutable event holding one DeviceProfile; getProfile returns the same reference that was passed
 * in.
 */
package be.belmetor.primetime.otto;

import be.belmetor.primetime.rest.model.DeviceProfile;

public class DeviceProfileLoadedEvent {

	final DeviceProfile profile;

	public DeviceProfileLoadedEvent(DeviceProfile profile) {
		this.profile = profile;
	}

	public DeviceProfile getProfile() {
		return profile;
	}
}

/*
 * Immutable event pairing a user id with that user's settings. `UserSettingsManager` handles it by
 * updating the edit-distance constants.
 */
package eu.rallanor.user.settings;

import eu.rallanor.data.Settings;

public class UserSettingsUpdatedEvent {

	private final String mUserId;
	private final Settings mSettings;
	
	public UserSettingsUpdatedEvent(String pUserId, final Settings pSettings) {
		mUserId = pUserId;
		mSettings = pSettings;
	}
	
	public String getUserId() {
		return mUserId;
	}
	
	public Settings getSettings() {
		return mSettings;
	}
	
}

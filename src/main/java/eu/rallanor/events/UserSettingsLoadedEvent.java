package eu.rallanor.events;

import eu.rallanor.data.Settings;

/**
 * User settings were loaded from local or server
 * 
 */
public class UserSettingsLoadedEvent {
	/**
	 * Carries the loaded settings object exactly as it was passed in.
	 */
	public Settings mSettings;

	public UserSettingsLoadedEvent(Settings s) {
		mSettings = s;
	}
}

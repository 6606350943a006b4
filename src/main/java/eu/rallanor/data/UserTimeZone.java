/*
 * Supplies the current user's time zone id, starting from a built-in default. On the first read,
 * the id is taken from the settings manager's current settings. On every read, any sticky
 * settings-loaded event on the event bus is then applied and removed. init only marks the settings
 * as pending, so nothing touches the settings manager until getTimeZone is called.
 */
package eu.rallanor.data;

import eu.rallanor.events.UserSettingsLoadedEvent;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;

import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserTimeZone {
	
    @Bean
    public UserSettingsManager mUserSettingsManager;

	@Bean
	public EventBusProxy mEventBus;
	
	private String TIME_ZONE = "Europe/Riga";

	/**
	 * The settings manager may still be half built while the beans inject each other, so the user's
	 * settings are read when the id is first read.
	 */
	private boolean mSettingsPending;

	@AfterInject
	public void init() {
		mSettingsPending = true;
	}

	/**
	 * Clears the pending flag before reading, so the manager is asked only once. If it has no
	 * settings, the current id stays as it is.
	 */
	private void readUserSettings() {
		mSettingsPending = false;
		Settings settings = mUserSettingsManager.getCurrentUserSettings();
        if (settings != null) {
            TIME_ZONE = settings.userSettings.programSettings.userTimeZone;
        }
	}
	public void userSettingsLoaded(UserSettingsLoadedEvent event) {
		if (event.mSettings != null) {
			TIME_ZONE = event.mSettings.userSettings.programSettings.userTimeZone;
        }
	}
	
	/**
	 * An id that TimeZone does not recognise yields GMT, per TimeZone.getTimeZone.
	 */
	public TimeZone getTimeZoneObject() {
		return TimeZone.getTimeZone( getTimeZone());    
	}
	public String getTimeZone() {
		if (mSettingsPending) {
			readUserSettings();
		}
		// The bus is checked on every read. Removing the event after applying it means later reads
		// return the stored id until a new event is posted.
		Object obj = mEventBus.getStickyEvent(UserSettingsLoadedEvent.class);
		// remove polled event
		if (obj != null) {
			UserSettingsLoadedEvent event = (UserSettingsLoadedEvent) obj;
			userSettingsLoaded(event);
			mEventBus.removeStickyEvent(event);
		}
		return TIME_ZONE;
	}
}

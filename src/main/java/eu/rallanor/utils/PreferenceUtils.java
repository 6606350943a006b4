/*
 * Reads and writes app preferences through the generated MapPostPref_ store.
 * setPreferencesBasedOnOrganizationSettings copies the organization defaults from the current user
 * settings into the store and then applies the stored language as the locale. setFirstMapScreen
 * sets its flag and then performs the same copy.
 */
package eu.rallanor.utils;

import android.app.Activity;

import eu.rallanor.MapPostPref_;
import eu.rallanor.data.UserSettings;
import eu.rallanor.user.settings.UserSettingsManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PreferenceUtils {

	@Pref
	MapPostPref_ mPrefs;

	@Bean
	UserSettingsManager mUserSettingsManager;

	@RootContext
	public Activity mContext;

	public String getLanguage() {
		return mPrefs.language().get();
	}

	public void setLanguage(String language) {
		mPrefs.edit().language().put(language).apply();
	}

	public void setPreferencesBasedOnOrganizationSettings() {
		// Needs the current user settings and its nested program settings to be loaded. A null
		// link anywhere in this chain throws NullPointerException.
		UserSettings.OrganizationDefaultPreferences pref = mUserSettingsManager
				.getCurrentUserSettings().userSettings.programSettings.orgPref;

		mPrefs.edit().use_zoom().put(pref.use_zoom).apply();
		mPrefs.edit().use_rotation().put(pref.use_rotation).apply();
		mPrefs.edit().use_follow_timeout().put(pref.use_follow_timeout)
				.apply();
		mPrefs.edit().show_distance_to_target()
				.put(pref.show_distance_to_target).apply();
		mPrefs.edit().show_rfid_no_weight().put(pref.show_rfid_no_weight)
				.apply();
		// The organization language overwrites any language chosen earlier with setLanguage.
		mPrefs.edit().language().put(pref.language).apply();
		mPrefs.edit().min_get_time().put(pref.min_get_time).apply();
		mPrefs.edit().min_send_time().put(pref.min_send_time).apply();

		// Runs after the language is stored, so getLanguage already returns the organization
		// value. mContext is set only when this bean was built from an Activity.
		Utils.setLocale(mContext, getLanguage());

	}

	public void setLastUser(String last_user) {
		mPrefs.edit().lastUser().put(last_user).apply();
	}

	public String getLastUser() {
		return mPrefs.lastUser().get();
	}

	public boolean getFirstLoginScreen() {
		return mPrefs.first_login_screen().get();
	}

	public void setFirstMapScreen() {
		mPrefs.edit().first_map_screen().put(true).apply();
		setPreferencesBasedOnOrganizationSettings();
	}

	public void setFirstLoginScreen(boolean b) {
		mPrefs.edit().first_login_screen().put(b).apply();
	}

}

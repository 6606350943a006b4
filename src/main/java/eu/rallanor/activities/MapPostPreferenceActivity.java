/*
 * Builds the settings screen from the preferences resource and keeps its tracking fields in step
 * with the chosen tracking profile. In onCreate it wires the listeners, hides or disables options
 * based on user and RFID settings, limits the numeric inputs and loads the stored tracking server
 * port. A language change switches the locale, recreates the screen and schedules a delayed task
 * sync, and it remembers that a change happened. That flag decides the result code set when the
 * user presses back. When the screen is destroyed, the settings managers reload so callers see
 * what was edited here.
 */
package eu.rallanor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.util.Log;

import eu.rallanor.R;
import eu.rallanor.calendar.CalendarSync;
import eu.rallanor.data.TrackingProfile;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.input.filters.MinMaxFilter;
import eu.rallanor.managers.MapPostSettingsManager;
import eu.rallanor.managers.TrackingProfileManager;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.Utils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;

@EActivity
public class MapPostPreferenceActivity extends PreferenceActivity implements OnPreferenceChangeListener {

	private static final String TAG = "SetPrefs";

	/**
	 * Edit-text fields looked up in onCreate; onPreferenceChange overwrites four of them when the
	 * tracking profile changes.
	 */
	EditTextPreference mSaveIntervalPreference;
	EditTextPreference mSendIntervalPreference;
	EditTextPreference mMinDistancePreference;
	EditTextPreference mAccuracyPreference;
	EditTextPreference mPortPreference;
	ListPreference mLanguagePreference;

	@Bean
	MapPostSettingsManager mSettingsManager;

	@Bean
	TrackingProfileManager mTrackingProfileManager;
	
	@Bean
	TrackingSettingsManager mTrackingSettingsManager;
	
	@Bean
	CalendarSync mCalendarSync;
	
	@Bean
	UserManager mUserManager;
	
	@Bean
	TaskSync mTaskSync;
	
	@Bean
	UserSettingsManager mUserSettingsManager;
	
	/**
	 * Set by the language listener and kept across recreation, which that same listener triggers,
	 * so onBackPressed can still report the change.
	 */
	@InstanceState
	boolean mLanguageChanged = false;

	/**
	 * Preference keys, which must match the keys in the preferences resource loaded in onCreate.
	 */
	private static final String SAVE_INTERVAL = "min_get_time";
	private static final String SEND_INTERVAL = "min_send_time";
	private static final String MIN_DISTANCE = "min_distance";
	private static final String ACCURACY = "accuracy";
	private static final String PORT = "Port";
	private static final String SYNC_CALENDAR = "sync_calendar";
	private static final String LANGUAGE = "language";
	private static final String RFID_SHOW_WEIGHT = "show_rfid_no_weight";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Only the tracking profile preference uses this activity as its change listener, so
		// onPreferenceChange handles only profile switches.
		findPreference("tracking_profile").setOnPreferenceChangeListener(this);

		PreferenceScreen screen = this.getPreferenceScreen();
		
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference)findPreference(RFID_SHOW_WEIGHT);
		
		// The RFID weight option is removed from the screen when the current user has no RFID
		// settings or a received RFID setting of 0. The chain assumes every other level from the
		// current user settings down to RFID is non-null.
		UserSettings.RfidSettings rfid = mUserSettingsManager.getCurrentUserSettings().userSettings.programSettings.rfid;
		if (rfid == null || rfid.receivedSettings.RFID.intValue()==0){
			screen.removePreference(checkBoxPreference);
		}

		mSaveIntervalPreference = (EditTextPreference) findPreference(SAVE_INTERVAL);
		mSendIntervalPreference = (EditTextPreference) findPreference(SEND_INTERVAL);
		mMinDistancePreference = (EditTextPreference) findPreference(MIN_DISTANCE);
		mAccuracyPreference = (EditTextPreference) findPreference(ACCURACY);
		mPortPreference = (EditTextPreference) findPreference(PORT);
		mLanguagePreference = (ListPreference) findPreference(LANGUAGE);

		// One filter array is shared by the save interval, send interval, minimum distance and
		// accuracy fields.
		InputFilter[] filters = new InputFilter[] { new MinMaxFilter(0,
				Integer.MAX_VALUE) };

		mSaveIntervalPreference.getEditText().setFilters(filters);
		mSendIntervalPreference.getEditText().setFilters(filters);
		mMinDistancePreference.getEditText().setFilters(filters);
		mAccuracyPreference.getEditText().setFilters(filters);

		// The port comes from the settings manager, not from a saved preference value. It is
		// written as both the default and the current text, so the field opens with the port in
		// use.
		int port = mSettingsManager.get().getTrackingServerPort();

		mPortPreference.getEditText().setFilters(
				new InputFilter[] { new MinMaxFilter(0, 65535) });

		mPortPreference.setDefaultValue(port);
		mPortPreference.setText(Integer.toString(port));
		// Returning true lets the list preference store the new language. The sync is queued with
		// a delay because the activity is being recreated at that moment.
		mLanguagePreference
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						mLanguageChanged = true;
						
					    Utils.setLocale(getBaseContext(), newValue.toString());
					    Utils.recreate(MapPostPreferenceActivity.this);
						
						doInBackgroundDelay();
						
						return true;
					}
				});
		
		CheckBoxPreference showDistanceToTarget = (CheckBoxPreference)super.findPreference("show_distance_to_target");
		// For users where isCleanR is true, the distance-to-target option stays visible but cannot
		// be toggled.
		if (mUserManager.isCleanR()) {
			showDistanceToTarget.setEnabled(false);
		}
	}

	/**
	 * The generated subclass runs this on a background executor after a 100 ms delay. Calling it
	 * directly on the base class would run the sync on the caller's thread.
	 */
	@Background(delay = 100)
	void doInBackgroundDelay() {
		mTaskSync.sync(false, true);
	}

	/**
	 * The result must be set before super.onBackPressed finishes the activity. 2001 means the
	 * language changed and 2000 means it did not, which lets the caller decide whether to refresh.
	 */
	@Override
	public void onBackPressed() {

		Log.v(TAG, "Language changed: " + mLanguageChanged);

		if (mLanguageChanged) {
			setResult(2001, new Intent());
		} else {
			setResult(2000, new Intent());
		}

		super.onBackPressed();
	}

	@Override
	public void onDestroy() {

		// Reloading here makes the managers reread values the user may have changed on this
		// screen.
		mSettingsManager.reload();
		mTrackingSettingsManager.reload();

		super.onDestroy();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.v(TAG, "list_preference_clicked: " + preference.getKey()
				+ " "	+ newValue);
		
		// The new list value is the key into the profile map. The profile's stored settings then
		// fill the four tracking fields. For example, choosing a profile whose save interval is 30
		// sets that field's text to "30".
		TrackingProfile profile = TrackingProfileManager.TRACKING_PROFILE_MAP.get(newValue);
		mTrackingProfileManager.set(profile);
		
		TrackingSettings settings = mTrackingProfileManager.getSettings(profile);
		
		mSaveIntervalPreference.setText(String.valueOf(settings.getSaveInterval()));
		mSendIntervalPreference.setText(String.valueOf(settings.getSendInterval()));
		mAccuracyPreference.setText(String.valueOf(settings.getAccuracy()));
		mMinDistancePreference.setText(String.valueOf(settings.getIntervalMeters()));

		return true;
	}

}

/*
 * Saves and loads TrackingSettings as four numeric strings in MapPostPref_, and keeps one backup
 * slot. push copies the four current values into the last_* keys. pop copies them back into the
 * current keys and then deletes the backup.
 */
package eu.rallanor.storage;

import eu.rallanor.MapPostPref_;
import eu.rallanor.data.TrackingSettings;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PreferencesTrackingSettingsStorage implements Storage<TrackingSettings> {

	@Pref
	MapPostPref_ mPrefs;

	@Override
	public void save(TrackingSettings item) {
		// Each integer is written as its decimal string, for example 50 as "50". load parses them
		// back with Integer.valueOf.
		mPrefs.edit().min_distance().put(String.valueOf(item.getIntervalMeters())).min_get_time()
				.put(String.valueOf(item.getSaveInterval())).min_send_time().put(String.valueOf(item.getSendInterval()))
				.accuracy().put(String.valueOf((item.getAccuracy()))).apply();
	}

	@Override
	public TrackingSettings load() {
		TrackingSettings settings = new TrackingSettings();

		settings.setIntervalMeters(Integer.valueOf(mPrefs.min_distance().get()));
		settings.setSaveInterval(Integer.valueOf(mPrefs.min_get_time().get()));
		settings.setSendInterval(Integer.valueOf(mPrefs.min_send_time().get()));
		settings.setAccuracy(Integer.valueOf(mPrefs.accuracy().get()));

		return settings;
	}
	
	public void push () {
		// push overwrites any earlier backup, so only one level of backup is kept.
		mPrefs.edit().last_min_distance().put(mPrefs.min_distance().get()).last_min_get_time()
		.put(mPrefs.min_get_time().get()).last_min_send_time().put(mPrefs.min_send_time().get())
		.last_accuracy().put(mPrefs.accuracy().get()).apply();
	}
	
	public void pop () {
		// Only last_accuracy is checked. Within this class, the four backup keys are written and
		// removed together.
		if (hasLastSettings()) {
			mPrefs.edit().min_distance().put(mPrefs.last_min_distance().get()).min_get_time()
				.put(mPrefs.last_min_get_time().get()).min_send_time().put(mPrefs.last_min_send_time().get())
				.accuracy().put(mPrefs.last_accuracy().get()).apply();
			
			// The backup is removed in a second edit, after the restore has been applied, so a
			// following hasLastSettings returns false.
			mPrefs.edit().last_accuracy().remove().last_min_distance().remove()
				.last_min_get_time().remove().last_min_send_time().remove().apply();
		}
	}
	
	public boolean hasLastSettings() {
		return mPrefs.last_accuracy().exists();
	}

}

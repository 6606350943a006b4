/*
 * Saves and loads MapPostSettings as separate entries in the MapPostPref_ preferences, one key per
 * setting, through the Storage interface.
 */
package eu.rallanor.storage;

import eu.rallanor.MapPostPref_;
import eu.rallanor.data.MapPostSettings;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PreferencesMapPostSettingsStorage implements Storage<MapPostSettings> {

	@Pref
	MapPostPref_ mPrefs;
	
	@Override
	public void save(MapPostSettings item) {
		// Port and priority are stored as strings, and the other settings as booleans. All entries
		// go into one editor, and apply commits them together, writing to disk asynchronously.
		mPrefs.edit().IP_address().put(item.getTrackingServer())
			.Port().put(String.valueOf(item.getTrackingServerPort()))
			.use_zoom().put(item.isUseZoom())
			.priority_profile().put(String.valueOf(item.getPriority()))
			.use_follow_timeout().put(item.isUseFollowTimeout())
			.show_rfid_no_weight().put(item.isShowRFIDNoWeight())
			.show_distance_to_target().put(item.isShowDistanceToTarget())
			.apply();
	}

	@Override
	public MapPostSettings load() {
		MapPostSettings settings = new MapPostSettings();
		
		settings.setTrackingServer(mPrefs.IP_address().get());
		// Port and priority are parsed back with Integer.valueOf; for example, "8080" gives 8080.
		// A stored value that is not a whole number throws NumberFormatException, which reaches
		// the caller.
		settings.setTrackingServerPort(Integer.valueOf(mPrefs.Port().get()));
		settings.setUseZoom(mPrefs.use_zoom().get());
		settings.setUseFollowTimeout(mPrefs.use_follow_timeout().get());
		settings.setPriority(Integer.valueOf(mPrefs.priority_profile().get()));
		settings.setShowDistanceToTarget(mPrefs.show_distance_to_target().get());
		settings.setShowRFIDNoWeight(mPrefs.show_rfid_no_weight().get());
		return settings;
	}

}

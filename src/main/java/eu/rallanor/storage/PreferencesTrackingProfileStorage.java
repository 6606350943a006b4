/*
 * Keeps the TrackingProfile as a one-based position string in MapPostPref_. Loading falls back to
 * TrackingProfileManager.DEFAULT when the value cannot be used.
 */
package eu.rallanor.storage;

import eu.rallanor.MapPostPref_;
import eu.rallanor.data.TrackingProfile;
import eu.rallanor.managers.TrackingProfileManager;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class PreferencesTrackingProfileStorage implements Storage<TrackingProfile> {

	@Pref
	MapPostPref_ mPrefs;
	
	@Override
	public void save(TrackingProfile item) {
		// The position is stored plus one, so the first enum constant is saved as "1".
		mPrefs.edit().tracking_profile().put(String.valueOf(item.ordinal() + 1)).apply();
	}

	@Override
	public TrackingProfile load() {
		try {
			// A missing value, a non-numeric value or an out-of-range index is caught, and the
			// default is returned. For example, "0" gives index -1.
			return TrackingProfile.values()[Integer.valueOf(mPrefs.tracking_profile().get()) - 1];
		}
		catch (Exception e) {}
		
		return TrackingProfileManager.DEFAULT;
	}

}

/*
 * A singleton that holds the current tracking profile through AbstractManager, backed by
 * preference storage, and the fixed settings for each profile. init loads the stored profile into
 * mObject after injection. getSettings looks up a profile in a constant table, and
 * TRACKING_PROFILE_MAP links string keys to profiles in both directions.
 */
package eu.rallanor.managers;

import android.content.Context;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import eu.rallanor.data.TrackingProfile;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.storage.PreferencesTrackingProfileStorage_;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TrackingProfileManager extends AbstractManager<TrackingProfile> {

	public static final TrackingProfile DEFAULT = TrackingProfile.OFTEN;

	/**
	 * Each of the six profiles maps to one fixed TrackingSettings. Because the map is immutable,
	 * looking up a profile that is not listed returns null.
	 */
	private static final Map<TrackingProfile, TrackingSettings> mProfiles = ImmutableMap.<TrackingProfile, TrackingSettings> builder()
	.put(TrackingProfile.ULTRA, new TrackingSettings(5, 30, 20, 60))
	.put(TrackingProfile.OFTEN, new TrackingSettings(30, 300, 20, 60))
	.put(TrackingProfile.MEDIUM, new TrackingSettings(60, 300, 20, 60))
	.put(TrackingProfile.RARE, new TrackingSettings(300, 600, 20, 120))
	.put(TrackingProfile.ECONOMY, new TrackingSettings(900, 1800, 20, 300))
	.put(TrackingProfile.ODOMETER, new TrackingSettings(5, 40, 0, 300))
	.build();

	/**
	 * ODOMETER has no string key here, so inverse().get(ODOMETER) returns null. The builder
	 * rejects duplicate keys or duplicate values when build is called.
	 */
	public final static BiMap<String, TrackingProfile> TRACKING_PROFILE_MAP = ImmutableBiMap
			.<String, TrackingProfile> builder()
			.put("1", TrackingProfile.ULTRA)
			.put("2", TrackingProfile.OFTEN)
			.put("3", TrackingProfile.MEDIUM)
			.put("4", TrackingProfile.RARE)
			.put("5", TrackingProfile.ECONOMY)
			.build();

	public TrackingProfileManager(final Context context) {
		super(PreferencesTrackingProfileStorage_.getInstance_(context));
	}

	@AfterInject
	void init() {
		// Caches the result of get() in mObject. The generated subclass runs this once, right
		// after construction.
		mObject = get();
	}
	
	public TrackingSettings getSettings(final TrackingProfile pProfile) {
		// Returns the constant settings for the profile, or null for a null profile or one that is
		// not in the table.
		return mProfiles.get(pProfile);
	}

}

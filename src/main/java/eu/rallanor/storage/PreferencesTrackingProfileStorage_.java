/*
 * Subclass that fills the MapPostPref_ field from a Context. getInstance_ builds a new instance on
 * every call. rebind replaces the context and creates a fresh MapPostPref_.
 */
package eu.rallanor.storage;

import android.content.Context;

import eu.rallanor.MapPostPref_;

public final class PreferencesTrackingProfileStorage_ extends PreferencesTrackingProfileStorage {

    private Context context_;

    private PreferencesTrackingProfileStorage_(Context context) {
        context_ = context;
        init_();
    }

    public static PreferencesTrackingProfileStorage_ getInstance_(Context context) {
        return new PreferencesTrackingProfileStorage_(context);
    }

    private void init_() {
        mPrefs = new MapPostPref_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

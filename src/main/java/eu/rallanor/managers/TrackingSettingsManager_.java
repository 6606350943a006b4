/*
 * Builds the TrackingSettingsManager singleton from the application context on the first call. The
 * constructor registers the change listener; init_ then injects the storage that push, pop and
 * hasLastSettings use. Later calls return the same instance whatever Context they pass.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.storage.PreferencesTrackingSettingsStorage_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackingSettingsManager_
    extends TrackingSettingsManager
{

    private static TrackingSettingsManager_ instance_;
    private Context context_;

    private TrackingSettingsManager_(Context context) {
        super(context);
        context_ = context;
    }

    public static TrackingSettingsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TrackingSettingsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Until this line runs, mSettingsStorage is null, so push, pop and hasLastSettings cannot
        // be called from the constructor.
        mSettingsStorage = PreferencesTrackingSettingsStorage_.getInstance_(context_);
    }

}

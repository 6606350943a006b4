/*
 * Builds the TrackingProfileManager singleton from the application context on the first
 * getInstance_ call. It runs init before returning, so the stored profile is already loaded. Later
 * calls return the same instance whatever Context they pass.
 */
package eu.rallanor.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackingProfileManager_
    extends TrackingProfileManager
{

    private static TrackingProfileManager_ instance_;
    private Context context_;

    private TrackingProfileManager_(Context context) {
        super(context);
        context_ = context;
    }

    public static TrackingProfileManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is swapped to null while the bean is built and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new TrackingProfileManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        init();
    }

}

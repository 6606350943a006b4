/*
 * Lazily builds a single shared GCMManager_ and fills the dependency fields declared in
 * GCMManager, which otherwise stay unset. Later calls to getInstance_ return that same instance,
 * whatever context they pass.
 */
package eu.cyvevel.managers;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.managers.GooglePlayServicesManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GCMManager_
        extends GCMManager {

    private static GCMManager_ instance_;
    private Context context_;

    private GCMManager_(Context context) {
        context_ = context;
    }

    public static GCMManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Suspends the current view notifier while the bean is built, then restores it
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Holds the application context rather than the caller's, so the singleton keeps no
            // Activity alive.
            instance_ = new GCMManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mPrefs = new MapPostPref_(context_);
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mGoogleManager = GooglePlayServicesManager_.getInstance_(context_);
        mContext = context_;
    }

}

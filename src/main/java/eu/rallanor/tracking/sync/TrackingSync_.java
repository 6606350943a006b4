/*
 * Lazy singleton holder for TrackingSync. getInstance_ builds one instance on the application
 * context and injects its AccountManager through init_().
 */
package eu.rallanor.tracking.sync;

import android.content.Context;

import eu.rallanor.accounts.AccountManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackingSync_
    extends TrackingSync
{

    private static TrackingSync_ instance_;
    private Context context_;

    private TrackingSync_(Context context) {
        context_ = context;
    }

    public static TrackingSync_ getInstance_(Context context) {
        TrackingSync_ instance = instance_;
        if (instance == null) {
            // The current OnViewChangedNotifier is set aside while the instance is built and
            // restored right after.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new TrackingSync_(context.getApplicationContext());
            // The static field is set before init_() runs, so a nested getInstance_ call made
            // during injection returns this same object.
            instance_ = instance;
            instance.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void init_() {
        mManager = AccountManager_.getInstance_(context_);
    }

}

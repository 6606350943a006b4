/*
 * Lazily creates one UserStorage_ for the process, bound to the application context. It sets the
 * application field and then runs init, which opens the DAO.
 */
package eu.rallanor.storage;

import android.content.Context;

import eu.rallanor.MapPostApplication_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserStorage_ extends UserStorage {

    private Context context_;
    private static UserStorage_ instance_;

    private UserStorage_(Context context) {
        context_ = context;
    }

    public static UserStorage_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context stops the singleton from holding on to the caller's
            // context.
            instance_ = new UserStorage_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        mApp = MapPostApplication_.getInstance();
        init();
    }

}

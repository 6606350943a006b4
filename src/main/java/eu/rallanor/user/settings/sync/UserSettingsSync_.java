/*
 * Holds the single UserSettingsSync instance. getInstance_ builds it on the first call from the
 * application context, and init_ then sets mUserManager and mContext. Later calls return the same
 * object whatever context they pass.
 */
package eu.rallanor.user.settings.sync;

import android.content.Context;

import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserSettingsSync_
    extends UserSettingsSync
{

    private Context context_;

    private UserSettingsSync_(Context context) {
        context_ = context;
    }

    public static UserSettingsSync_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the static view-change notifier while the bean is built and restores the
            // previous one afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserSettingsSync_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static UserSettingsSync_ instance_;

    private void init_() {
        mUserManager = UserManager_.getInstance_(context_);
        mContext = context_;
    }

}

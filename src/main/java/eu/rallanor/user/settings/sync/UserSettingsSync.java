/*
 * Singleton entry point for refreshing settings: sync reads the logged-in user and, when there is
 * one, queues a settings sync for that user's id through UserSettingsSyncAdapter.requestSync.
 */
package eu.rallanor.user.settings.sync;

import android.content.Context;

import eu.rallanor.dao.User;
import eu.rallanor.managers.UserManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class UserSettingsSync {

    @RootContext
    Context mContext;

    @Bean
    UserManager mUserManager;

    public void sync() {

        User user = mUserManager.getLoggedInUser();
        // With no logged-in user nothing is queued and the call returns quietly.
        if (user != null) {
            UserSettingsSyncAdapter.requestSync(mContext, String.valueOf(user.getUserId()));
        }
    }
}

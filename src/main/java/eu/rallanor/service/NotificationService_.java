/*
 * Subclass of NotificationService that fills its annotated fields before the service is used. It
 * loads the five format strings from resources, fetches the system NotificationManager and obtains
 * the UserManager instance. intent(context) returns a builder for an Intent that starts this
 * subclass.
 */
package eu.rallanor.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;

import eu.rallanor.R;
import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class NotificationService_ extends NotificationService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        Resources resources_ = this.getResources();
        mNewMessageString = resources_.getString(R.string.new_message);
        mNewInvitesString = resources_.getString(R.string.new_invites);
        mTaskCreated = resources_.getString(R.string.task_created);
        mTaskUpdated = resources_.getString(R.string.task_updated);
        mTaskDeleted = resources_.getString(R.string.task_deleted);
        mNotificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        mUserManager = UserManager_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // init_ runs before super.onCreate, so every field is set before any start command or
        // event reaches the service.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, NotificationService_.class);
        }

    }

}

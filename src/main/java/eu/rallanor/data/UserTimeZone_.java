/*
 * Builds the single UserTimeZone instance on first request, bound to the application context. It
 * wires the settings-manager and event-bus singletons into the instance and then runs init, which
 * marks the user settings as pending.
 */
package eu.rallanor.data;

import android.content.Context;

import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserTimeZone_ extends UserTimeZone
{
    private Context context_;
    private static UserTimeZone_ instance_;

    private UserTimeZone_(Context context) {
        context_ = context;
    }

    public static UserTimeZone_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is cleared while the instance is built and the
            // previous one is restored afterwards, so construction runs with no notifier in place.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UserTimeZone_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mUserSettingsManager = UserSettingsManager_.getInstance_(context_);
        mEventBus = EventBusProxy_.getInstance_(context_);
        init();
    }

}

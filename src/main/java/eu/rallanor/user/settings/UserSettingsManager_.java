/*
 * Holds the single `UserSettingsManager`. The first `getInstance_` call builds it, fills its
 * application and user manager fields and runs `init`. Later calls return that same object.
 */
package eu.rallanor.user.settings;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserSettingsManager_ extends UserSettingsManager {

	private Context context_;

	private static UserSettingsManager_ instance_;

	private UserSettingsManager_(Context context) {
		context_ = context;
	}

	public static UserSettingsManager_ getInstance_(Context context) {
		if (instance_ == null) {
			// The current view-change notifier is set aside while the instance is built and is put
			// back afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			// Uses the application context, so the singleton does not hold on to the first
			// caller's context, such as an `Activity`.
			instance_ = new UserSettingsManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		mApplication = MapPostApplication_.getInstance();
		mUserManager = UserManager_.getInstance_(context_);
		init();
	}

}

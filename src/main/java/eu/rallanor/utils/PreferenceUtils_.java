/*
 * Builds a PreferenceUtils for a Context. Each getInstance_ call returns a new object with its own
 * MapPostPref_ store and a UserSettingsManager, and keeps the context as the Activity only when it
 * is one. rebind repeats this setup with another context.
 */
package eu.rallanor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import eu.rallanor.MapPostPref_;
import eu.rallanor.user.settings.UserSettingsManager_;

public final class PreferenceUtils_ extends PreferenceUtils {

	private Context context_;

	private PreferenceUtils_(Context context) {
		context_ = context;
		init_();
	}

	public static PreferenceUtils_ getInstance_(Context context) {
		return new PreferenceUtils_(context);
	}

	private void init_() {
		mPrefs = new MapPostPref_(context_);
		mUserSettingsManager = UserSettingsManager_.getInstance_(context_);
		if (context_ instanceof Activity) {
			mContext = (Activity) context_;
		} else {
			Log
					.w(
							"PreferenceUtils_",
							"Due to Context class "
									+ context_.getClass().getSimpleName()
									+ ", the @RootContext Activity won't be populated");
		}
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}

/*
 * Supplies the one shared ApplicationStateManager, created on the first getInstance_ call and
 * bound to the application context, so it never holds on to an Activity.
 */
package eu.rallanor.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ApplicationStateManager_ extends ApplicationStateManager {
	private Context context_;

	private ApplicationStateManager_(
	  Context context) {
		context_ = context;
	}

	public static ApplicationStateManager_ getInstance_(
	  Context context) {
		if (instance_ == null) {
			// The view-change notifier is cleared while the instance is built and then restored,
			// so construction runs without the caller's notifier.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new ApplicationStateManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private static ApplicationStateManager_ instance_;

	private void init_() {
	}

}

/*
 * Provides one shared MapPostDataLoader per process, built on the application context. Its string
 * resources and manager singletons are filled in before init() runs. logout returns at once and
 * runs the inherited logout on a background thread, sending any throwable to the default uncaught
 * exception handler.
 */
package eu.rallanor.utils;

import android.content.Context;
import android.content.res.Resources;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapPostDataLoader_ extends MapPostDataLoader {

	private Context context_;

	private static MapPostDataLoader_ instance_;

	private MapPostDataLoader_(Context context) {
		context_ = context;
	}

	public static MapPostDataLoader_ getInstance_(Context context) {
		if (instance_ == null) {
			// Building the instance runs with no view-change notifier in place, and the caller's
			// notifier is put back afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
					.replaceNotifier(null);
			// The cached instance holds the application context, never an Activity.
			// PreferenceUtils_ built from it therefore logs its warning and leaves its Activity
			// field unset.
			instance_ = new MapPostDataLoader_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		Resources resources_ = context_.getResources();
		mNoResponse = resources_.getString(R.string.no_response);
		mNoData = resources_.getString(R.string.no_data);
		no_network = resources_.getString(R.string.no_net);
		mFileManager = FileManager_.getInstance_(context_);
		mNetworkManager = NetworkManager_.getInstance_(context_);
		mAccessManager = AccessManager_.getInstance_(context_);
		mUserTimeZone = UserTimeZone_.getInstance_(context_);
		mVersion = VersionUtils_.getInstance_(context_);
		mPreferenceUtils = PreferenceUtils_.getInstance_(context_);
		mUserManager = UserManager_.getInstance_(context_);
		init();
	}

	public void logout() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {
			@Override
			public void execute() {
				try {
					MapPostDataLoader_.super.logout();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}

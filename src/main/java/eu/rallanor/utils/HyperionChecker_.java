/*
 * Builds a HyperionChecker wired to its collaborators for a given Context and moves two of its
 * checks onto a background thread. Each getInstance_ call makes a new object. The constructor
 * injects the application, event bus proxy, task data source and settings manager, keeps the
 * context as the Activity when it is one, and then calls init(). rebind repeats that injection
 * with another context. The two overridden methods return at once and run the inherited work
 * later, so callers must not expect that work to be finished on return.
 */
package eu.rallanor.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.BackgroundExecutor;

public final class HyperionChecker_ extends HyperionChecker {

	private Context context_;

	private HyperionChecker_(Context context) {
		context_ = context;
		init_();
	}

	public static HyperionChecker_ getInstance_(Context context) {
		return new HyperionChecker_(context);
	}

	private void init_() {
		mApplication = MapPostApplication_.getInstance();
		mEventBus = EventBusProxy_.getInstance_(context_);
		mDataSource = TaskDataSource_.getInstance_(context_);
		mSettingsManager = UserSettingsManager_.getInstance_(context_);
		mContext = context_;
		if (context_ instanceof Activity) {
			mCont = (Activity) context_;
		} else {
			Log
					.w(
							"HyperionChecker_",
							"Due to Context class "
									+ context_.getClass().getSimpleName()
									+ ", the @RootContext Activity won't be populated");
		}
		init();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	/**
	 * Queues the inherited check with no delay. The caller's only link to its outcome is the
	 * future it passed in.
	 */
	public void hyperionRunningAndWifiEnabled(
			final CompletableFuture<Boolean> future) {
		BackgroundExecutor
				.execute(new BackgroundExecutor.Task("", 0l, "") {
					@Override
					public void execute() {
						try {
							HyperionChecker_.super
									.hyperionRunningAndWifiEnabled(future);
						} catch (Throwable e) {
							Thread.getDefaultUncaughtExceptionHandler()
									.uncaughtException(Thread.currentThread(),
											e);
						}
					}
				});
	}

	void askHyperionForResult() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0l, "") {
			@Override
			public void execute() {
				try {
					HyperionChecker_.super.askHyperionForResult();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}

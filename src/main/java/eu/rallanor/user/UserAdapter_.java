/*
 * Wires `UserAdapter`'s fields and moves its annotated methods onto the right threads. The
 * constructor sets the data source and context, then runs `init`. `loadOthers` is queued on a
 * background executor. `afterLoad` and `onError` are posted to the main thread with no delay.
 * Instances are made through `getInstance_`.
 */
package eu.rallanor.user;

import android.content.Context;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class UserAdapter_ extends UserAdapter {

	private Context context_;

	private UserAdapter_(Context context) {
		super(context);
		context_ = context;
		init_();
	}

	public static UserAdapter_ getInstance_(Context context) {
		return new UserAdapter_(context);
	}

	private void init_() {
		mDataSource = UserDataSource_.getInstance_(context_);
		mContext = context_;
		init();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	void afterLoad(final List<User> users) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				UserAdapter_.super.afterLoad(users);
			}
		}, 0L);
	}

	@Override
	void onError(final String message) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				UserAdapter_.super.onError(message);
			}
		}, 0L);
	}

	@Override
	void loadOthers() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					// `super.loadOthers` already catches `Exception`, so only other throwables,
					// such as an `Error`, reach the worker thread's default uncaught handler.
					UserAdapter_.super.loadOthers();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

}

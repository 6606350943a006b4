/*
 * Builds and wires a GroupDataSource: getInstance_ returns a new instance each call. It injects
 * UserManager and the context, then runs init. rebind repeats that wiring with a new context,
 * which recreates the resolver, handler and observer.
 */
package eu.rallanor.groups;

import android.content.Context;

import eu.rallanor.managers.UserManager_;

public final class GroupDataSource_ extends GroupDataSource {

	private Context context_;

	private GroupDataSource_(Context context) {
		context_ = context;
		init_();
	}

	public static GroupDataSource_ getInstance_(Context context) {
		return new GroupDataSource_(context);
	}

	private void init_() {
		mUserManager = UserManager_.getInstance_(context_);
		mContext = context_;
		init();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}

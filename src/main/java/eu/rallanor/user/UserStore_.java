/*
 * Makes `UserStore` instances through `getInstance_` and keeps the given context. `init_` has
 * nothing to wire, since `UserStore` has no injected fields.
 */
package eu.rallanor.user;

import android.content.Context;

public final class UserStore_ extends UserStore {
	private Context context_;

	private UserStore_(Context context) {
		context_ = context;
		init_();
	}

	public static UserStore_ getInstance_(Context context) {
		return new UserStore_(context);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	private void init_() {
	}

}

/*
 * Builds a `UserDataSource` by setting its application field from the global application instance
 * and then calling `init`, so the DAO is ready on return. `rebind` repeats this.
 */
package eu.rallanor.user;

import android.content.Context;

import eu.rallanor.MapPostApplication_;

public final class UserDataSource_ extends UserDataSource {
	private Context context_;

	private UserDataSource_(Context context) {
		context_ = context;
		init_();
	}

	public static UserDataSource_ getInstance_(Context context) {
		return new UserDataSource_(context);
	}

	private void init_() {
		mApp = MapPostApplication_.getInstance();
		init();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}

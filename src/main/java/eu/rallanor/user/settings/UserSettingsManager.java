/*
 * Singleton that reads per-user settings stored as JSON in the database. It falls back to the
 * defaults when there is no user id, no row, or JSON that fails to parse. `init`, run after
 * injection, gets the DAO, builds one user-id query and registers with the default `EventBus`.
 * `getCurrentUserSettings` resolves the id through the user manager's logged-in user.
 * Settings-updated events, handled on the main thread, copy the object edit radius into global
 * constants.
 */
package eu.rallanor.user.settings;

import android.util.Log;

import com.google.common.base.Strings;

import de.greenrobot.dao.query.Query;
import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostConstants;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserSettings;
import eu.rallanor.dao.UserSettingsDao;
import eu.rallanor.data.Settings;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;

import java.io.IOException;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class UserSettingsManager {

	private static final String TAG = "UserSettingsManager";

	@App
	MapPostApplication mApplication;

	@Bean
	UserManager mUserManager;

	private Query<UserSettings> mUserSettingsQuery;

	UserSettingsDao mDao;

	@AfterInject
	void init() {
		mDao = mApplication.getDaoSession().getUserSettingsDao();

		mUserSettingsQuery = mDao.queryBuilder()
				.where(UserSettingsDao.Properties.UserId.eq(0)).build();

		try {
			EventBus eventBus = EventBus.getDefault();

			if (!eventBus.isRegistered(this)) {
				eventBus.register(this);
			}
		} catch (Exception e) {

		}
	}

	public Settings getSettings(String userId) {
		Settings settings = getDefaultSettings();

		if (!Strings.isNullOrEmpty(userId)) {

			// `forCurrentThread` gives a copy bound to the calling thread, so setting its
			// parameter does not clash with other threads using the shared query.
			Query<UserSettings> query = mUserSettingsQuery.forCurrentThread();
			query.setParameter(0, userId);
			UserSettings userSettings = query.unique();

			if (userSettings != null) {
				try {
					settings = Json.reader(Settings.class).readValue(
							userSettings.getSettings());
				} catch (IOException e) {
					Log.e(TAG, "Error deserializing settings", e);
				}
			}
		}

		return settings;
	}

	public Settings getCurrentUserSettings() {
		final User loggedUser = mUserManager.getLoggedInUser();

		if (loggedUser != null) {
			// The numeric user id is turned into the string form that `getSettings` takes.
			return getSettings(String.valueOf(loggedUser.getUserId()));
		} else {
			return getDefaultSettings();
		}
	}

	public Settings getDefaultSettings() {
		Log.v(TAG, "Loading default settings");

		return Settings._default();
	}

	public Settings getDisabledSettings() {
		return Settings.disabled();
	}

	public void onEventMainThread(final UserSettingsUpdatedEvent pEvent) {
		final int editRadius = pEvent.getSettings().userSettings.programSettings.objectEditRadius;

		// A radius of zero or less switches the minimum edit distance off. A radius of 25 turns it
		// on with `MIN_EDIT_DISTANCE` set to 25.
		MapPostConstants.ENABLE_MIN_EDIT_DISTANCE = editRadius > 0;
		MapPostConstants.MIN_EDIT_DISTANCE = editRadius * 1;
	}

}

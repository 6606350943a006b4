/*
 * Sync adapter that pulls a user's settings from the server and caches them locally. The static
 * requestSync ensures an account exists and queues a sync carrying the user id in its extras. The
 * framework then runs onPerformSync on its own thread. That method picks the id, fetches settings
 * through MapPostDataLoader and posts a sticky UserSettingsLoadedEvent. It then stores the
 * settings as JSON only when they changed, and posts UserSettingsUpdatedEvent.
 */
package eu.rallanor.user.settings.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserSettings;
import eu.rallanor.dao.UserSettingsDao;
import eu.rallanor.data.Settings;
import eu.rallanor.events.UserSettingsLoadedEvent;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.UserSettingsJsonResponse;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.user.settings.UserSettingsUpdatedEvent;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;

import java.io.IOException;

public class UserSettingsSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Extras key for the user id; the class-name prefix keeps it apart from the framework's own
     * sync extras keys.
     */
    public static final String USER_ID = UserSettingsSyncAdapter.class.getName() + "_USER_ID";

    private static final String TAG = "UserSettingsSyncAdapter";

    MapPostDataLoader mLoader;

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor reads the DAO session from it.
     */
    MapPostApplication mApplication = MapPostApplication_.getInstance();

    UserSettingsDao mDao;

    UserManager mUserManager;

    EventBusProxy mEventBus;

    public UserSettingsSyncAdapter(Context context, boolean autoInitialize) {

        super(context, autoInitialize);
        mLoader = MapPostDataLoader_.getInstance_(context);
        mDao = mApplication.getDaoSession().getUserSettingsDao();
        mUserManager = UserManager_.getInstance_(context);
        mEventBus = EventBusProxy_.getInstance_(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {

        Log.v(TAG, "Performing Sync " + TAG);

        // An empty id makes the emptiness check below skip the whole sync.
        String userId = "";

        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            userId = String.valueOf(user.getUserId());
        }

        // An id passed in the extras overrides the logged-in user's id; a key holding null or a
        // non-string yields null, which also skips the sync.
        if (extras.containsKey(USER_ID)) {
            userId = extras.getString(USER_ID);
        }

        if (!Strings.isNullOrEmpty(userId)) {
            try {

                UserSettingsJsonResponse settingsResponse = mLoader.getUserSettings(userId);
                // A null response ends the sync without events or database writes.
                if (settingsResponse != null) {
                    Settings settings = settingsResponse.settings;
                    // Sticky, so subscribers registering later still receive the latest settings;
                    // this is posted before the local copy is written.
                    EventBus.getDefault().postSticky(new UserSettingsLoadedEvent(settings));
                    UserSettings userSettings = mDao.queryBuilder()
                            .where(UserSettingsDao.Properties.UserId.eq(userId)).build().unique();
                    if (userSettings == null) {
                        // First sync for this user: a new row keyed by the id, which must parse as
                        // a long.
                        userSettings = new UserSettings(Long.valueOf(userId), "");
                    }
                    String jsonSettings = Json.writer().writeValueAsString(settings);
                    // The row is written only when the serialized JSON differs from the stored
                    // string.
                    if (!userSettings.getSettings().equals(jsonSettings)) {
                        userSettings.setSettings(jsonSettings);
                        mDao.insertOrReplaceInTx(userSettings);
                    }

                    // Posted after every successful fetch, whether or not the stored copy changed.
                    mEventBus.post(new UserSettingsUpdatedEvent(userId, settings));
                }
            } catch (IOException e) {
                // Failures are only logged and syncResult isn't updated.
                Log.e(TAG, "Error fetching user settings", e);
            }
        }

    }

    /**
     * Queues an expedited manual sync for the "eu.rallanor.settings" authority; failures are
     * logged, never thrown.
     */
    public static void requestSync(Context context, String userId) {

        try {
            AccountManager accountManager = AccountManager_.getInstance_(context);
            if (accountManager.getAccounts().isEmpty()) {
                accountManager.addAccount();
            }
            // The first account is always used; if the list is still empty, get throws and the
            // catch below logs it.
            Account account = accountManager.getAccounts().get(0);
            Bundle bundle = new Bundle();
            bundle.putString(USER_ID, userId);
            // Expedited puts the request ahead of queued syncs, and manual makes the framework run
            // it even when automatic sync is off.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            // This authority has to match the one the adapter is bound to, or the request never
            // reaches onPerformSync.
            ContentResolver.requestSync(account, "eu.rallanor.settings", bundle);
        } catch (Exception e) {
            Log.e(TAG, "Failed to requestSync", e);
        }
    }
}

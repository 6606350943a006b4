package eu.cyvevel.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.common.base.Strings;

import eu.rallanor.MapPostPref_;
import eu.rallanor.dao.User;
import eu.rallanor.managers.GooglePlayServicesManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.utils.MapPostDataLoader;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Singleton scope: the generated GCMManager_ keeps one instance per process, so the injected beans
 * and preferences are shared by all callers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GCMManager {
    private static final String TAG = "GCMManager";
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @RootContext
    public Context mContext;

    @Bean
    MapPostDataLoader mLoader;
    @Bean
    UserManager mUserManager;
    @Bean
    GooglePlayServicesManager mGoogleManager;

    @Pref
    MapPostPref_ mPrefs;

    public interface GCMIDCallback {
        void received(String fcmid);
    }

    /***
     * Passes the stored FCM token to the callback, or an empty string if
     * no valid token is stored.
     *
     * @param callback receives the token; may be null
     */

    public void getGCMID(final GCMIDCallback callback, boolean reset) {
        String token = getRegistrationId(mContext);

        // A null or empty token becomes "", so the callback never receives null.
        if (Strings.isNullOrEmpty(token)) {
            token = "";
            Log.e(TAG, "Failed to get FCM token");
        }
        // The callback runs synchronously on the caller's thread before this method returns.
        if (callback != null) {
            callback.received(token);
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if ("".equals(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration id is not used
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A stored id without a version reads as Integer.MIN_VALUE, which a real version code
        // never equals, so it counts as stale.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file name comes from the class's simple name, not the subclass. Renaming the class
        // loses every stored token. The mContext field is used, not the argument.
        return mContext.getSharedPreferences(GCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * True only if a logged-in user has a device and the backend accepts the token. Otherwise
     * false, and nothing is sent.
     */
    private boolean updateFCMTokenInBackend(final String fcmToken) {
        User currentUser = mUserManager.getLoggedInUser();

        if (currentUser != null && currentUser.getHasDevice()) {
            return mUserManager.updateFCMToken(currentUser.getDeviceId(), fcmToken);
        } else {
            return false;
        }
    }

    /**
     * Stores the registration ID in the application's {@code SharedPreferences}.
     */
    public void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final int appVersion = getAppVersion(context);

        String previousRegistrationId = prefs.getString(PROPERTY_REG_ID, "");
        // A first or unchanged token is saved directly. Re-saving the same token also refreshes
        // the stored app version. A different token is saved only after the backend accepts it.
        if (!previousRegistrationId.equals("")
                && !previousRegistrationId.equals(regId)) {
            storeReassignedRegistrationId(context, regId);
        } else {
            Log.i(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            // commit() writes synchronously, so the stored id is readable as soon as this returns.
            editor.commit();
        }
    }

    private void storeReassignedRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        final int appVersion = getAppVersion(context);
        // If the backend update fails, the previous id and version stay stored. A later call with
        // the same new token tries again.
        if (updateFCMTokenInBackend(regId)) {
            Log.i(TAG, "Saving regId on app version " + appVersion);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_REG_ID, regId);
            editor.putInt(PROPERTY_APP_VERSION, appVersion);
            editor.commit();
        }
    }


}

package eu.rallanor.utils;

import android.os.Build;
import android.util.Log;

/**
 * Called once at application start for the SecureRandom seeding fault of Android 4.1 - 4.3
 * (API 16 - 18). SecureRandom is seeded correctly from API 19 on, and the app requires API 21
 * (minSdkVersion in the manifest), so no platform the app runs on needs a fix and none is applied.
 */
public final class PRNGFixes {

    private static final String TAG = "PRNGFixes";

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // Only reachable below the app's minimum platform.
        Log.w(TAG, "SecureRandom on API " + Build.VERSION.SDK_INT + " is not fixed by this app");
    }
}

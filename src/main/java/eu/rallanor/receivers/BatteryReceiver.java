/*
 * Turns battery-changed broadcasts into sticky BatteryChangedEvent posts that carry a percentage,
 * posting only when the value differs from the last one this receiver saw.
 * notifyCurrentBatteryLevel reads the current battery broadcast directly and always posts, so
 * subscribers can get a value before any change arrives.
 */
package eu.rallanor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import eu.rallanor.receivers.events.BatteryChangedEvent;

public class BatteryReceiver extends BroadcastReceiver {

    private static final String TAG = "BatteryReceiver";

    /**
     * Starts at 0, so a first reading of exactly 0 is not posted by onReceive.
     */
    private byte mLevel = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        byte level = extractLevelFromIntent(intent);
        if (level != mLevel) {
            mLevel = level;
            Log.v(TAG, "Battery changed: " + mLevel + " %");
            EventBus.getDefault().postSticky(new BatteryChangedEvent(mLevel));
        }
    }

    /**
     * Example: level 45 with scale 100 gives 45, and level 180 with scale 200 gives 90. A missing
     * level or a scale of 0 or less gives -1.
     */
    private static byte extractLevelFromIntent(Intent intent) {
        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        byte level = -1;
        if (rawLevel >= 0 && scale > 0) {
            level = (byte) ((rawLevel * 100) / scale);
        }
        return level;
    }

    public static void notifyCurrentBatteryLevel(Context context) {
        Context appContext = context.getApplicationContext();
        // Registering a null receiver returns the latest sticky battery intent without subscribing
        // to anything.
        Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            byte level = extractLevelFromIntent(batteryIntent);
            EventBus.getDefault().postSticky(new BatteryChangedEvent(level));
        }
    }

}

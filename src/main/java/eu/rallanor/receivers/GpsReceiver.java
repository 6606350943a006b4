/*
 * Handles GPS enabled-change broadcasts. When GPS turns on, it removes the hideNoGps preference.
 * In both cases it posts a sticky GpsEvent with the new state.
 */
package eu.rallanor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostPref_;
import eu.rallanor.receivers.events.GpsEvent;

import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class GpsReceiver extends BroadcastReceiver {

    @Pref
    MapPostPref_ mPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (!"android.location.GPS_ENABLED_CHANGE".equals(action)) {
            return;
        }

        // A broadcast without extras produces no event.
        if (intent.getExtras() == null) {
            return;
        }

        // A missing "enabled" key reads as false.
        boolean enabled = intent.getExtras().getBoolean("enabled");
        if (enabled) {
            mPrefs.edit().hideNoGps().remove().apply();
        }

        // Sticky so subscribers that register later still get the last GPS state.
        EventBus.getDefault().postSticky(new GpsEvent(enabled));
    }
}

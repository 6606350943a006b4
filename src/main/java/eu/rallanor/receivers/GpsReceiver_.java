/*
 * Subclass that creates the preferences field from each broadcast's context before running
 * GpsReceiver.onReceive, which reads that field.
 */
package eu.rallanor.receivers;

import android.content.Context;
import android.content.Intent;

import eu.rallanor.MapPostPref_;

public final class GpsReceiver_ extends GpsReceiver {

    private void init_(Context context) {
        mPrefs = new MapPostPref_(context);
    }

    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

}

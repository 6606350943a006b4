/*
 * Subclass that injects the singleton syncer before each broadcast is handled.
 */
package eu.rallanor.calendar;

import android.content.Context;
import android.content.Intent;

public final class CalendarEventChangeReceiver_ extends CalendarEventChangeReceiver
{


    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run first, or the parent would find its syncer field null.
        init_(context);
        super.onReceive(context, intent);
    }

	private void init_(Context context) {
		mSyncer = CalendarSync_.getInstance_(context);
	}

}

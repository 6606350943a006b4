/*
 * Broadcast receiver that, on any received intent, asks the singleton calendar syncer to copy
 * edits made to native calendar events back into tasks.
 */
package eu.rallanor.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

/**
 * Synchronises Mappost tasks from changes in the native calendar
 */
@EReceiver
public class CalendarEventChangeReceiver extends BroadcastReceiver {


	private static final String TAG = "CalendarEventChangeReceiver";

	@Bean
	CalendarSync mSyncer; 
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "Change: " + intent);
		// The calendar provider API the syncer relies on needs API level 14.
		if (Build.VERSION.SDK_INT >= 14) {
			mSyncer.syncNativeCalendar();
		}
	}
}

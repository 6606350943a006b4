/*
 * Sync adapter whose only job, on each sync run, is to read the current time from Utils.time() and
 * post it as a sticky TimeEvent on the default EventBus. Because the event is sticky, subscribers
 * that register later still get the latest value. The static helpers schedule periodic or
 * immediate runs against the stub provider authority, and the adapter ignores the account, extras
 * and provider client it is given.
 */
package eu.rallanor.time;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import eu.rallanor.events.TimeEvent;
import eu.rallanor.utils.Utils;

import java.util.Date;

public class TimeSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "TimeSyncAdapter";

    public TimeSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {
        try {
            Log.v(TAG, "Fetching time");
            long time = Utils.time();
            EventBus.getDefault().postSticky(new TimeEvent(time));
            Log.v(TAG, "Time fetched: " + new Date(time).toString());
        } catch (Throwable e) {
            Log.e(TAG, "Error", e);
        }
    }

    public static void requestPeriodicSync(final Account account, final long pollFrequency) {
        Log.v(TAG, "Rescheduling periodic sync: " + pollFrequency + " seconds");
        // pollFrequency is passed straight through to addPeriodicSync, which takes seconds, as the
        // log line also shows.
        ContentResolver.addPeriodicSync(account,
                "eu.rallanor.stub.provider", new Bundle(), pollFrequency);
    }

    public static void requestSync(final Account account) {
        Log.v(TAG, "Requesting immediate sync");
        ContentResolver.requestSync(account, "eu.rallanor.stub.provider", new Bundle());
    }
}

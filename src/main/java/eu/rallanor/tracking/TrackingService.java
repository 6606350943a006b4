/*
 * Foreground service that periodically writes the newest GPS or fused location into the
 * HexLocation content provider for later upload. onStartCommand resolves the logged-in user id,
 * shows a persistent notification, subscribes to tracking-settings changes and schedules
 * saveLatestLocationTask on a single-thread executor. It also registers a location listener that
 * does nothing itself, since the task reads the latest Location from the sticky EventBus event,
 * and asks for a tracking sync. stop() removes the listener, the EventBus registration and the
 * settings subscription, and shuts the executor down. It runs both on logout and on destroy.
 */
package eu.rallanor.tracking;

import android.accounts.Account;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.LocationListenerAdapter;
import eu.midetec.maps.LocationManager;
import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.dao.HexLocationContentProvider;
import eu.rallanor.dao.HexLocationDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.location.LocationUtils;
import eu.rallanor.managers.AbstractManager;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.receivers.events.BatteryChangedEvent;
import eu.rallanor.tracking.events.TrackingServiceStartedEvent;
import eu.rallanor.tracking.events.TrackingServiceStoppedEvent;
import eu.rallanor.tracking.sync.TrackingSyncAdapter;
import eu.rallanor.utils.Utils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EService
public class TrackingService extends Service implements IBinder.DeathRecipient {

    private static final String TAG = "TrackingService";

    @Pref
    MapPostPref_ mPrefs;

    /**
     * User id as a string, set in onStartCommand and written into every stored row. It is only
     * overwritten when a user is logged in, so a value from an earlier start survives a later
     * start with no user.
     */
    String userIMEI;

    @Bean
    UserTimeZone mUserTimeZone;

    @Bean
    UserManager mUserManager;

    @Bean
    TrackingSettingsManager mTrackingSettingsManager;

    @Bean
    AccountManager mAccountManager;

    /**
     * Last location whose insert succeeded. saveLocation uses it to skip repeats, and its being
     * null means the next location is saved without the accuracy check.
     */
    Location mLastSavedLocation = null;

    /**
     * With a single thread, saves never overlap. Once stop() shuts the executor down,
     * restartTimers no longer schedules anything.
     */
    private ScheduledExecutorService mExecutor = Executors
            .newSingleThreadScheduledExecutor();

    private ScheduledFuture<?> saveLocationFuture;

    private final Runnable saveLatestLocationTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The sticky event holds the last Location posted anywhere, which is null before
                // any fix. Locations from other providers are skipped.
                Location location = EventBus.getDefault().getStickyEvent(Location.class);
                if(location != null && LocationUtils.isGpsOrFused(location
                        .getProvider())) {
                    saveLocation(location);
                }
            } catch (Exception e) {
                // This catch also absorbs a NumberFormatException from a non-numeric accuracy
                // preference in saveLocation, which keeps the periodic task alive.
                Log.e(TAG, "Error", e);
            }
        }
    };

    /**
     * Notification id passed to startForeground.
     */
    final int myID = 1234;

    /**
     * Restarts the service when the linked binder dies.
     */
    @Override
    public void binderDied() {
        // Restarts through the TrackingService_ subclass so that its injected fields are set
        // again.
        Intent service = new Intent(this, TrackingService_.class);
        startService(service);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Stopping " + TrackingService.class.getName());
        super.onDestroy();
        // stop() can run twice, on logout and then from onDestroy after stopSelf, so each teardown
        // step below swallows its own errors.
        stop();
    }

    private void stop() {
        stopLocationUpdates();
        try {
            EventBus.getDefault().unregister(this);
        } catch(Throwable t){}
        try {
            EventBus.getDefault().post(new TrackingServiceStoppedEvent());
            if (mTrackingSettingsManager != null) {
                mTrackingSettingsManager.removeObjectChangedListener(mTrackingSettingsChangedListener);
            }
            if(mExecutor != null) {
                mExecutor.shutdown();
            }
        } catch(Throwable t){}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is what delivers LogoutEvent to onEventMainThread on the main thread.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(LogoutEvent event) {
        stop();
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        User user = mUserManager.getLoggedInUser();
        if(user != null) {
            userIMEI = String.valueOf(user.getUserId());
        }
        // With no user id from this start or an earlier one, the service stops at once and does no
        // setup.
        if(Strings.isNullOrEmpty(userIMEI)) {
            Log.v(TAG, "No user_id found. Stopping service.");
            stopSelf();
            return START_STICKY;
        }
        Intent notificationIntent = new Intent(this, TabLayoutActivity_.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this,
                "general")
                        .setSmallIcon(R.drawable.marker)
                        .setContentText(getResources().getString(R.string.tracking_started))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pendingIntent)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setContentInfo(getResources().getString(R.string.tracking))
                        .build();
        // FLAG_NO_CLEAR keeps the user from swiping the ongoing tracking notification away.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(myID, notification);

        // Any later settings change reschedules the save task with the new interval.
        mTrackingSettingsManager.addObjectChangedListener(mTrackingSettingsChangedListener);

        // Schedules the first save at once (initial delay 0), then one every saveInterval seconds.
        restartTimers(mTrackingSettingsManager.get());

        startLocationUpdates();

        // Only the first account is used to trigger the upload.
        List<Account> accounts = mAccountManager.getAccounts();
        if (!accounts.isEmpty()) {
            TrackingSyncAdapter.requestSync(accounts.get(0));
        } else {
            Log.v(TAG, "No accounts found");
        }

        EventBus.getDefault().post(new TrackingServiceStartedEvent());

        return START_STICKY;
    }

    /**
     * Kept as a field so that the same instance can be removed in stopLocationUpdates.
     */
    private final LocationListener locationListener = new LocationListenerAdapter() {
        @Override
        public void onLocationChanged(Location location) {} // do nothing, reading location from sticky event

    };

    private void startLocationUpdates() {
        LocationManager.getInstance(this).addLocationListener(locationListener);
    }

    private void stopLocationUpdates() {
        LocationManager.getInstance(this).removeLocationListener(locationListener);
    }

    private void restartTimers(TrackingSettings settings) {
        Log.v(TAG, "Starting timers: " + settings);
        // The running schedule is cancelled first, interrupting a save in progress, so only one
        // periodic task exists. For example, changing the interval from 30 to 60 moves the task
        // from runs at 0, 30, 60 s to runs at 0, 60, 120 s after the change.
        if (saveLocationFuture != null) {
            saveLocationFuture.cancel(true);
            saveLocationFuture = null;
        }
        // Scheduling on a shut-down executor would throw RejectedExecutionException. A
        // non-positive interval would make scheduleAtFixedRate throw IllegalArgumentException.
        if(!mExecutor.isShutdown()) {
            saveLocationFuture = mExecutor.scheduleAtFixedRate(
                    saveLatestLocationTask, 0, settings.getSaveInterval(),
                    TimeUnit.SECONDS);
        }
    }

    private final AbstractManager.ObjectChangedListener<TrackingSettings> mTrackingSettingsChangedListener = new AbstractManager.ObjectChangedListener<TrackingSettings>() {

        @Override
        public void objectChanged(TrackingSettings trackingSettings) {
            restartTimers(trackingSettings);
        }
    };

    private void saveLocationForSending(Location location) {
        Log.v(TAG, "SAVE LOCATION: " + location.getProvider() + " "
                + location.getLatitude() + ", " + location.getLongitude()
                + " " + location.getTime());
        // Uses the battery level from the last sticky battery event, or 0 if none has been posted
        // yet.
        BatteryChangedEvent batteryChangedEvent = EventBus.getDefault().getStickyEvent(BatteryChangedEvent.class);
        byte[] encodedLocation = LocationUtils.encodeLocation(location, batteryChangedEvent != null ?
                batteryChangedEvent.getLevel() : (byte) 0, mUserTimeZone);
        try {
            ContentValues values = new ContentValues();
            values.put(HexLocationDao.Properties.Location.columnName, encodedLocation);
            // The checksum column stores the long that Utils.getLong reads from the encoded bytes
            // at offset 0.
            values.put(HexLocationDao.Properties.Checksum.columnName, Utils.getLong(encodedLocation, 0));
            values.put(HexLocationDao.Properties.UserIMEI.columnName, userIMEI);
            values.put(HexLocationDao.Properties.Timestamp.columnName, location.getTime());
            getContentResolver().insert(HexLocationContentProvider.CONTENT_URI, values);
            // Updated only after the insert returns, so a failed insert leaves the previous
            // reference and the location can be retried.
            mLastSavedLocation = location;
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * The first location after start is always stored. Later ones are stored only if their
     * accuracy radius in metres is within the accuracy preference. For example, with the
     * preference "50", accuracy 35 is stored and 80 is skipped. A location equal to the last saved
     * one is ignored.
     */
    void saveLocation(Location location) {
        if(location == null || location.equals(mLastSavedLocation)) {
            return;
        }
        if(mLastSavedLocation == null) {
            saveLocationForSending(location);
        } else {
            double accuracy = Double.parseDouble(mPrefs.accuracy().get());
            if (location.getAccuracy() <= accuracy) {
                saveLocationForSending(location);
            }
        }
    }
}

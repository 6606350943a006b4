package eu.rallanor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import eu.rallanor.AppTestSupport;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.HexLocationDao;
import eu.rallanor.location.ExtraLocationIntentService_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.tracking.sync.TrackingSyncAdapter;
import eu.rallanor.utils.BootReceiver_;

/**
 * GPS tracking: TrackingService_ as login starts it, fixes fed through the platform location
 * manager the app listens to, records uploaded to the tracker stand-in by the tracking sync
 * adapter, and the extra fix on demand.
 */
public class TrackingServiceTest extends AppTestSupport {

    private static final String AUTHORITY = "eu.rallanor.tracking";

    private HexLocationDao mRows;

    private ServiceController<TrackingService_> mService;

    @Before
    public void saveEverySecond() {
        // the user's choice on the settings screen: save interval 1 s; the screen reloads the
        // tracking settings when it closes
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_get_time", "1").commit();
        TrackingSettingsManager_.getInstance_(app).reload();
        // the bus is process-wide: subscribers an earlier test's screens left on it would answer
        // this test's fixes from that test's closed database; this test starts on a fresh bus
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // the app's location singleton lives for the process; an earlier test's one holds that
        // test's context, so it is closed and built afresh on this test's application
        Object old = ReflectionHelpers.getStaticField(eu.midetec.maps.LocationManager.class, "instance");
        if (old != null) {
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(old, "mLocationProvider"), "close");
            ReflectionHelpers.setStaticField(eu.midetec.maps.LocationManager.class, "instance", null);
        }
        mRows = MapPostApplication_.getInstance().getDaoSession().getHexLocationDao();
    }

    @After
    public void stopTracking() {
        if (mService != null) {
            mService.destroy();
        }
    }

    @Test
    public void fixesAreStoredAndSentToTheTracker() throws Exception {
        LocationManager gps = startTrackingAfterLogin();
        fix(gps, LocationManager.GPS_PROVIDER, 56.9500, 10);
        fix(gps, LocationManager.GPS_PROVIDER, 56.9510, 10);
        fix(gps, LocationManager.GPS_PROVIDER, 56.9520, 10);
        waitForRows(3);

        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests > 0);
        SyncResult result = performSync(account);

        assertEquals(3, result.stats.numDeletes);
        assertEquals(0, mRows.count());
        JsonNode records = server.state().snapshot().path("trackerRecords");
        assertEquals(3, records.size());
        assertEquals(56.951, records.get(1).get("lat").asDouble(), 1e-7);
        assertEquals(7, records.get(2).get("userId").asLong());
    }

    @Test
    public void onlyGpsFixesWithinTheAccuracyAreStored() throws Exception {
        LocationManager gps = startTrackingAfterLogin();
        fix(gps, LocationManager.GPS_PROVIDER, 56.9500, 10);
        waitForRows(1);
        // the accuracy preference is 60 m
        fix(gps, LocationManager.GPS_PROVIDER, 56.9600, 200);
        fix(gps, LocationManager.NETWORK_PROVIDER, 56.9700, 10);
        Thread.sleep(2500);
        assertEquals(1, mRows.count());
    }

    @Test
    public void recordsStayQueuedWhileTheTrackerIsUnreachable() throws Exception {
        LocationManager gps = startTrackingAfterLogin();
        fix(gps, LocationManager.GPS_PROVIDER, 56.9500, 10);
        waitForRows(1);
        server.stop();

        SyncResult result = performSync(AccountManager_.getInstance_(app).getAccounts().get(0));

        assertEquals(1, result.stats.numIoExceptions);
        assertEquals(1, mRows.count());
    }

    @Test
    public void extraFixOnDemandIsSentAtOnce() throws Exception {
        startTrackingAfterLogin();
        // the fused provider's answers to the on-demand request: a coarse one, then a good one
        extraFix(56.9800, 500);
        extraFix(56.9900, 20);

        JsonNode records = null;
        for (int i = 0; i < 50; i++) {
            records = server.state().snapshot().path("trackerRecords");
            if (records.size() > 0) break;
            Thread.sleep(100);
        }
        Thread.sleep(300);
        records = server.state().snapshot().path("trackerRecords");
        assertEquals(1, records.size());
        assertEquals(56.99, records.get(0).get("lat").asDouble(), 1e-7);
    }

    @Test
    public void bootStartsNothingWithoutPlayServices() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        while (shadowOf(app).getNextStartedService() != null) { }

        new BootReceiver_().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** Logs in, starts the tracking service login asked for, returns the manager the app listens to. */
    private LocationManager startTrackingAfterLogin() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        Intent tracking = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (TrackingService_.class.getName().equals(started.getComponent().getClassName())) {
                tracking = started;
            }
        }
        assertNotNull(tracking);
        mService = Robolectric.buildService(TrackingService_.class, tracking).create().startCommand(0, 1);
        Object provider = ReflectionHelpers.getField(eu.midetec.maps.LocationManager.getInstance(app), "mLocationProvider");
        return ReflectionHelpers.getField(provider, "mLocationManager");
    }

    private void fix(LocationManager manager, String provider, double latitude, float accuracy) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(24.1);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // the service saves the newest fix once a second
        Thread.sleep(1300);
    }

    private void extraFix(double latitude, float accuracy) {
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(24.1);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        Intent intent = ExtraLocationIntentService_.intent(app).get();
        intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(fix)));
        Robolectric.buildIntentService(ExtraLocationIntentService_.class, intent).create().handleIntent();
    }

    private void waitForRows(int count) throws InterruptedException {
        for (int i = 0; i < 50 && mRows.count() < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, mRows.count());
    }

    /** Runs the tracking sync adapter as the sync framework does for a requested sync. */
    private SyncResult performSync(Account account) {
        SyncResult result = new SyncResult();
        new TrackingSyncAdapter(app, true).onPerformSync(account, new Bundle(), AUTHORITY, null, result);
        return result;
    }
}

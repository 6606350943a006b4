package eu.rallanor.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.net.EventLogTags;
import android.os.Process;
import android.util.EventLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import eu.rallanor.AppTestSupport;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.events.TimeEvent;

/**
 * Time sync: the tab screen schedules it hourly; the system's run of it asks the SNTP stand-in
 * and posts the fetched time.
 */
public class TimeSyncTest extends AppTestSupport {

    private static final String AUTHORITY = "eu.rallanor.stub.provider";

    @Test
    public void hourlyTimeSyncPostsTheTime() throws Exception {
        Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup();
        settle();
        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertEquals(3600, syncs.get(0).period);
        assertNotNull(app.getPackageManager().resolveContentProvider(AUTHORITY, 0));

        // The system runs the periodic sync: it binds the time sync service and starts its adapter.
        EventBus.getDefault().removeStickyEvent(TimeEvent.class);
        Intent bind = new Intent("android.content.SyncAdapter").setClass(app, TimeSyncService.class);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(TimeSyncService.class, bind).create().get().onBind(bind));
        final CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult pResult) {
                finished.countDown();
            }
        }, AUTHORITY, account, syncs.get(0).extras);
        ShadowBinder.setCallingUid(Process.myUid());
        assertTrue(finished.await(40, TimeUnit.SECONDS));

        TimeEvent time = EventBus.getDefault().getStickyEvent(TimeEvent.class);
        assertTrue(Math.abs(time.now - System.currentTimeMillis()) < 5000);
        // the framework logs the answer of the server the app named, here the stand-in
        List<EventLog.Event> answers = new ArrayList<>();
        EventLog.readEvents(new int[] {EventLogTags.NTP_SUCCESS}, answers);
        assertTrue(((Object[]) answers.get(0).getData())[0].toString().contains(System.getProperty("standin.address")));
    }
}

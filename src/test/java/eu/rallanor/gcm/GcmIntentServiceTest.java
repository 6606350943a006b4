package eu.rallanor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.greenrobot.event.EventBus;

import eu.rallanor.AppTestSupport;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.activities.Start_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.service.NotificationService_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.sync.TaskSyncService;
import eu.rallanor.tracking.TrackingService_;

import java.lang.reflect.Field;
import java.util.Collections;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Push messages handed to the app's messaging service the way Firebase hands over a data message.
 */
public class GcmIntentServiceTest extends AppTestSupport {

    /**
     * The notifications come from events nobody else takes; subscribers left on the process-wide
     * bus by earlier tests' screens would take them, which a fresh app process doesn't have.
     */
    @Before
    public void forgetEventBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void taskSyncPushDownloadsTheTasks() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 30);
        assertNull(TaskDataSource_.getInstance_(app).getByTaskId(101));

        push("{\"action\":\"task_sync\"}");
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 5);
        assertEquals("Deliver parcels to Brivibas iela 1", TaskDataSource_.getInstance_(app).getByTaskId(101).getName());

        // the app's process ends; a task_update push starts a new one, whose sync stores the change
        forgetSingletons();
        ObjectNode state = server.state().snapshot();
        ((ObjectNode) state.withArray("tasks").get(1)).put("Name", "Pick up documents at Valdemara iela 2")
                .put("UpdatedDate", "2099-01-01 00:00:00");
        server.state().replace(state);
        push("{\"action\":\"task_update\",\"taskId\":102}");
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 5);
        assertEquals("Pick up documents at Valdemara iela 2", TaskDataSource_.getInstance_(app).getByTaskId(102).getName());
    }

    @Test
    public void eachActionHasItsEffect() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        Robolectric.buildService(NotificationService_.class).create().startCommand(0, 1);
        shadowOf(app).clearStartedServices();

        int settingsSyncs = syncRequests("eu.rallanor.settings");
        push("{\"action\":\"settings_update\"}");
        assertEquals(settingsSyncs + 1, syncRequests("eu.rallanor.settings"));

        push("{\"action\":\"tracking\",\"switchOn\":true}");
        assertEquals(TrackingService_.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ActivityManager.RunningServiceInfo tracking = new ActivityManager.RunningServiceInfo();
        tracking.service = new ComponentName(app, TrackingService_.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(tracking));
        push("{\"action\":\"tracking\",\"switchOn\":false}");
        assertEquals(TrackingService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // no map on screen to show it: the message box becomes a notification
        push("{\"action\":\"message_box\",\"title\":\"Depot\",\"message\":\"Gate 3 is closed today\"}");
        Notification box = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Gate 3 is closed today", box.extras.getString(Notification.EXTRA_TEXT));

        push("{\"action\":\"log_off\"}");
        assertNull(UserManager_.getInstance_(app).getLoggedInUser());
        assertEquals(Start_.class.getName(), nextActivity(5).getComponent().getClassName());
    }

    /** Delivers a data message as Firebase does: the service gets a RemoteMessage of the intent's extras. */
    private void push(String json) throws InterruptedException {
        Bundle extras = new Bundle();
        extras.putString("from", "1036582297321");
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("message", json);
        GcmIntentService_ service = Robolectric.buildService(GcmIntentService_.class).create().get();
        service.onMessageReceived(new RemoteMessage(extras));
        settle();
    }

    private int syncRequests(String authority) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                AccountManager_.getInstance_(app).getAccounts().get(0), authority, true);
        return status.syncRequests;
    }
}

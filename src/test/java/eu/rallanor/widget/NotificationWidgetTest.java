package eu.rallanor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import de.greenrobot.event.EventBus;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.gcm.GcmIntentService_;
import eu.rallanor.service.NotificationService_;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.sync.TaskSyncService;

import java.lang.reflect.Field;
import java.time.LocalDate;

/**
 * A task update pushed by the server: notified by NotificationService_, listed on the home-screen
 * widget, and a tap on its row opens the task.
 */
public class NotificationWidgetTest extends AppTestSupport {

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
    public void taskUpdateIsNotifiedAndListedAndItsRowOpensTheTask() throws Exception {
        rename(102, "Pick up documents at Brivibas iela 1", LocalDate.now().minusDays(1) + " 12:00:00");
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 30);
        Robolectric.buildService(NotificationService_.class).create().startCommand(0, 1);

        rename(102, "Pick up documents at Brivibas iela 5", "2099-01-01 00:00:00");
        Bundle extras = new Bundle();
        extras.putString("from", "1036582297321");
        extras.putString("message", "{\"action\":\"task_update\",\"taskId\":102}");
        Robolectric.buildService(GcmIntentService_.class).create().get().onMessageReceived(new RemoteMessage(extras));
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 5);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals(TaskActivity_.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = widgets.createWidget(NotificationWidgetProvider.class, R.layout.widget);
        Intent list = new Intent(app, NotificationRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(NotificationRemoteViewsService.class, list)
                .create().get().onGetViewFactory(list);
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(1, rows.getCount());
        RemoteViews rowViews = rows.getViewAt(0);
        // as the widget host loads a collection item
        rowViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = rowViews.apply(app, new ListView(app));
        assertEquals("Pick up documents at Brivibas iela 5", ((TextView) row.findViewById(R.id.task_name)).getText().toString());

        // the tap: the launcher fills the widget's click template with the row's fill-in intent
        Object response = row.findViewById(R.id.widget_row).getTag(
                Class.forName("com.android.internal.R$id").getField("fillInIntent").getInt(null));
        Field fillInField = response.getClass().getDeclaredField("mFillIntent");
        fillInField.setAccessible(true);
        Intent fillIn = (Intent) fillInField.get(response);
        Intent click = new Intent(app, NotificationWidgetProvider.class).setAction(NotificationWidgetProvider.CLICK_ACTION);
        click.fillIn(fillIn, 0);
        widgets.getAppWidgetProviderFor(widgetId).onReceive(app, click);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TaskActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(TaskDataSource_.getInstance_(app).getByTaskId(102).localId, opened.getLongExtra("taskId", -1));
    }

    private void rename(long id, String name, String updated) {
        ObjectNode state = server.state().snapshot();
        for (JsonNode t : state.get("tasks")) {
            if (t.get("ID").asLong() == id) {
                ((ObjectNode) t).put("Name", name).put("UpdatedDate", updated);
            }
        }
        server.state().replace(state);
    }
}

package eu.rallanor.task.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.R;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.gcm.GcmIntentService_;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTestSupport;
import eu.rallanor.task.sync.TaskSyncService;

/** A route of tasks worked on the map: the current stop, the next one, and a replan. */
public class TaskRouteTest extends TaskTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    /**
     * A started route 110 with stops 111 (completed), 112 (started) and 113 (new); the replan
     * button is on in the user's settings, rows show the task's name, and the lone task 102 is not
     * started.
     */
    private void addStartedRoute() throws Exception {
        ObjectNode state = server.state().snapshot();
        ((ObjectNode) state.get("users").get(0).get("settings")).put("DataReplanRouteBtn", 1)
                .put("TaskNameTemplate", "{$Name}");
        ArrayNode tasks = state.withArray("tasks");
        ((ObjectNode) tasks.get(1)).put("StatusID", 0);
        ObjectNode route = tasks.get(2).deepCopy();
        route.put("ID", 110).put("Name", "Route Riga").put("StatusID", 1).put("TargetID", "");
        tasks.add(route);
        String[] names = {"Stop Brivibas iela", "Stop Elizabetes iela", "Stop Jurmala"};
        for (int i = 0; i < 3; i++) {
            ObjectNode stop = tasks.get(2).deepCopy();
            stop.put("ID", 111 + i).put("ParentID", 110).put("OrderIndex", i + 1).put("Name", names[i])
                    .put("StatusID", new int[]{4, 1, 0}[i]).put("TargetID", String.valueOf(501 + i));
            tasks.add(stop);
        }
        server.state().replace(state);
    }

    /** Logs in and opens the main screen: its map tab shows the route in progress. */
    private MapTab_ openRoute() throws Exception {
        addStartedRoute();
        loginAndSync();
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class,
                TabLayoutActivity_.intent(app).get()).setup().get();
        idle(15);
        MapTab_ map = (MapTab_) tabs.getCurrentActivity();
        // a device has one account store; under Robolectric each tab's context keeps its own
        AccountManager.get(map).addAccountExplicitly(mAccount, null, null);
        return map;
    }

    private static String row(MapTab_ pMap) {
        return ((TextView) pMap.findViewById(R.id.taskName)).getText().toString();
    }

    @Test
    public void theRouteShowsTheStartedStopAndStepsToTheNext() throws Exception {
        MapTab_ map = openRoute();
        assertEquals(View.VISIBLE, map.findViewById(R.id.taskInfoItem).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.routeSelectorView).getVisibility());
        assertTrue(row(map), row(map).contains("Stop Elizabetes iela"));

        map.findViewById(R.id.routeNext).performClick();
        idle(5);
        assertTrue(row(map), row(map).contains("Stop Jurmala"));
        map.findViewById(R.id.routePrev).performClick();
        idle(5);
        assertTrue(row(map), row(map).contains("Stop Elizabetes iela"));
    }

    @Test
    public void withNoStopStartedTheRouteShowsTheFirstUnfinishedStop() throws Exception {
        addStartedRoute();
        ObjectNode state = server.state().snapshot();
        for (JsonNode t : state.get("tasks")) {
            if (t.get("ID").asInt() == 112) {
                ((ObjectNode) t).put("StatusID", 0);
            }
        }
        server.state().replace(state);
        loginAndSync();
        // the route is opened on the map, as "show on map" does
        long route = TaskDataSource_.getInstance_(app).getByTaskId(110).localId;
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class,
                TabLayoutActivity_.intent(app).taskId(route).get()).setup().get();
        idle(15);
        MapTab_ map = (MapTab_) tabs.getCurrentActivity();
        assertTrue(row(map), row(map).contains("Stop Elizabetes iela"));
    }

    @Test
    public void onALatrapsRouteTheBarStillHidesAfterTheNextStopWasDrawnWhileTheOthersLoaded() throws Exception {
        // the route and its stops, which addStartedRoute copies from task 103, are Latraps tasks
        ObjectNode state = server.state().snapshot();
        state.withArray("taskTypes").addObject().put("ID", 7).put("Name", "Latraps");
        ((ObjectNode) state.get("tasks").get(2)).put("TypeID", 7);
        server.state().replace(state);
        MapTab_ map = openRoute();
        View bar = map.findViewById(R.id.progressBar);

        // the user shows the other cars and, while the stand-in still holds its answer (its state
        // locked), steps to the next stop: the stop is drawn before the others come
        synchronized (server.state()) {
            map.findViewById(R.id.show).performClick();
            map.findViewById(R.id.routeNext).performClick();
            idle(5);
            assertTrue(row(map), row(map).contains("Stop Jurmala"));
        }
        idle(5);
        // the others' refresh shows the bar and hides it once they are loaded
        assertEquals(View.VISIBLE, map.findViewById(R.id.refresh).getVisibility());
        map.findViewById(R.id.refresh).performClick();
        idle(5);
        assertEquals(View.GONE, bar.getVisibility());
    }

    /** Opens the route and asks for a replan of the chosen kind: 0 unplanned stock visit, 1 vehicle broken. */
    private MapTab_ replan(int pKind) throws Exception {
        MapTab_ map = openRoute();
        // the task sync the login asks for, 3 s after it, goes first
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 30);
        // as with accounts, the tab's context has its own location service under Robolectric
        MapTabTest.feedFix(map, 56.9513, 24.1137);
        idle(3);
        View replan = map.findViewById(R.id.replan_route);
        assertEquals(View.VISIBLE, replan.getVisibility());
        replan.performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(pKind);
        idle(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        return map;
    }

    /** The server's push with the replan's result; returns the message the map then shows. */
    private String push(String pAction) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("from", "1036582297321");
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("message", "{\"action\":\"" + pAction + "\",\"taskId\":110}");
        Robolectric.buildService(GcmIntentService_.class).create().get().onMessageReceived(new RemoteMessage(extras));
        idle(5);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void anUnplannedStockVisitIsSentAndItsPushEndsTheWait() throws Exception {
        MapTab_ map = replan(0);
        // the screen is blocked until the server's answer comes
        AlertDialog blocking = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(blocking.isShowing());

        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 30);
        JsonNode request = server.state().snapshot().path("recalcRequests").path(0);
        assertEquals(110, request.path("TaskID").asInt());
        assertEquals("overflow", request.path("Problem").asText());
        assertTrue(request.path("Location").asText().startsWith("24.1137"));

        assertEquals(map.getString(R.string.task_recalc_success), push("task_recalc"));
    }

    @Test
    public void aFailedReplanForABrokenVehicleIsTold() throws Exception {
        MapTab_ map = replan(1);
        runRequestedSync(TaskSyncService.class, "eu.rallanor.task", 30);
        assertEquals("broken", server.state().snapshot().path("recalcRequests").path(0).path("Problem").asText());

        assertEquals(map.getString(R.string.task_recalc_failure), push("task_recalc_fail"));
    }
}

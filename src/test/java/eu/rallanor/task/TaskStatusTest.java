package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.R;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.fragments.TaskListFragment;

public class TaskStatusTest extends TaskTestSupport {

    @Test
    public void startedChosenOnARowStartsTheTaskAndTheChangeIsUploaded() throws Exception {
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        // rows: 102 (started), separator, 101 (new), 103 (new); 101 offers New, Started, Problem
        chooseRowStatus(activity, 2, 1);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        TaskStatusActivity_ status = Robolectric.buildActivity(TaskStatusActivity_.class, request.intent).setup().get();
        idle(3);
        for (int i = 0; i < 5 && !status.isFinishing(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle(3);
        }
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        assertEquals(1, (int) TaskDataSource_.getInstance_(app).getByTaskId(101).getStatus());
        // the list screen gets the result and shows the started task on the map
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(status).getResultIntent());
        idle(3);
        assertTrue(activity.isFinishing());

        syncTasks(false);
        assertEquals(1, server.state().task(101).path("StatusID").asInt());
        boolean inHistory = false;
        for (JsonNode h : server.state().snapshot().path("taskStatusHistory")) {
            inHistory |= h.path("TaskID").asInt() == 101 && h.path("StatusID").asInt() == 1;
        }
        assertTrue(inHistory);
    }

    @Test
    public void startingATaskStopsTheOneInProgressOnceTheStopsAttributesAreAnswered() throws Exception {
        // stopping asks for the receiver (column group 1)
        ObjectNode root = server.state().snapshot();
        ((ObjectNode) root.path("statusGroups").path("1").path("StatusList").path("2")).putArray("Attributes").add("1");
        server.state().replace(root);
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        chooseRowStatus(activity, 2, 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        TaskStatusActivity_ status = Robolectric.buildActivity(TaskStatusActivity_.class, request.intent).setup().get();
        idle(3);
        // confirm stopping 102, then answer its stop's attributes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3);
        Robolectric.buildActivity(AttributeViewActivity_.class, shadowOf(status).getNextStartedActivityForResult().intent).setup();
        idle(3);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(4345)).setText("Back door");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(5);
        assertTrue(status.isFinishing());
        assertEquals(1, (int) TaskDataSource_.getInstance_(app).getByTaskId(101).getStatus());
        assertEquals(2, (int) TaskDataSource_.getInstance_(app).getByTaskId(102).getStatus());
        syncTasks(false);
        assertEquals(1, server.state().task(101).path("StatusID").asInt());
        assertEquals(2, server.state().task(102).path("StatusID").asInt());
        assertTrue(server.state().task(102).path("Attributes").toString().contains("Back door"));
    }

    @Test
    public void cleanRRowsStopButtonRequestsNoStatusTheGroupDoesNotAllow() throws Exception {
        // a user of the CleanR client gets its rows, with buttons for each step
        ObjectNode root = server.state().snapshot();
        ((ObjectNode) root.path("users").get(0)).put("clientId", UserManager.CLIENT_CLEANR);
        for (JsonNode task : root.path("tasks")) {
            ((ObjectNode) task).put("ClientID", UserManager.CLIENT_CLEANR);
        }
        server.state().replace(root);
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        // a new task may only be started or marked as a problem, not stopped
        rowButton(activity, 2, R.id.stopButton).performClick();
        idle(2);
        for (android.content.Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(TaskStatusActivity_.class.getName().equals(started.getComponent().getClassName()));
        }
        assertEquals(0, (int) TaskDataSource_.getInstance_(app).getByTaskId(101).getStatus());
    }

    private static View rowButton(TaskActivity_ activity, int row, int button) {
        TaskListFragment list = (TaskListFragment) activity.getVisibleFragment();
        View item = list.getListView().getChildAt(row);
        return item.findViewById(button);
    }
}

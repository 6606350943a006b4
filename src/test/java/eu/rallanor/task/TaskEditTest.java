package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.R;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.adapters.TaskAdapter;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.fragments.TaskEditFragment;
import eu.rallanor.task.fragments.TaskListFragment;

public class TaskEditTest extends TaskTestSupport {

    @Test
    public void newTaskFromTheListIsSavedAndUploaded() throws Exception {
        loginAndSync();
        TaskActivity_ activity = openCreateScreen();

        ((EditText) activity.findViewById(R.id.task_name)).setText("Bring the spare key");
        activity.findViewById(R.id.task_date_to_date).performClick();
        idle(2);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DatePicker")).getDialog();
        picker.updateDate(2031, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2);
        shadowOf(activity).clickMenuItem(R.id.save);
        idle(10);

        Task saved = null;
        for (Task t : TaskDataSource_.getInstance_(app).getChildren(0)) {
            if ("Bring the spare key".equals(t.getName())) {
                saved = t;
            }
        }
        assertNotNull(saved);
        assertTrue(saved.getToDate().startsWith("2031-03-15"));

        syncTasks(false);
        JsonNode uploaded = null;
        for (JsonNode t : server.state().snapshot().get("tasks")) {
            if ("Bring the spare key".equals(t.path("Name").asText())) {
                uploaded = t;
            }
        }
        assertNotNull(uploaded);
        assertTrue(uploaded.path("ToDate").asText().startsWith("2031-03-15"));
        assertEquals(uploaded.path("ID").asInt(), (int) TaskDataSource_.getInstance_(app).getById(saved.localId).getId());
        // the server gives the task its status group: after the next sync it can be started
        syncTasks(true);
        assertTrue(StatusGroupManager_.getInstance_(app).getNextStatuses(
                TaskDataSource_.getInstance_(app).getById(saved.localId), true).contains(1));
    }

    @Test
    public void taskWithoutNameIsRefused() throws Exception {
        loginAndSync();
        TaskActivity_ activity = openCreateScreen();

        ((EditText) activity.findViewById(R.id.task_description)).setText("No name given");
        shadowOf(activity).clickMenuItem(R.id.save);
        idle(5);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getVisibleFragment() instanceof TaskEditFragment);
        assertEquals(3, TaskDataSource_.getInstance_(app).getChildren(0).size());
    }

    @Test
    public void taskAddedAfterGoingBackALevelGoesUnderTheLevelShown() throws Exception {
        // task 101 has a stop, and the stop has a stop of its own
        ObjectNode state = server.state().snapshot();
        ArrayNode tasks = state.withArray("tasks");
        ObjectNode stop = tasks.get(0).deepCopy();
        stop.put("ID", 111).put("ParentID", 101).put("Name", "Stop at Brivibas iela 5").put("StatusID", 0);
        ObjectNode inner = tasks.get(0).deepCopy();
        inner.put("ID", 121).put("ParentID", 111).put("Name", "Ring the office").put("StatusID", 0);
        tasks.add(stop);
        tasks.add(inner);
        server.state().replace(state);
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(5);

        // into 101, into its stop, and back to 101's stops
        clickRow(activity, "Deliver parcels to Brivibas iela 1");
        clickRow(activity, "Stop at Brivibas iela 5");
        activity.onBackPressed();
        idle(5);
        shadowOf(activity).clickMenuItem(R.id.add);
        idle(5);
        ((EditText) activity.findViewById(R.id.task_name)).setText("Return the crates");
        shadowOf(activity).clickMenuItem(R.id.save);
        idle(10);

        TaskDataSource tasksStored = TaskDataSource_.getInstance_(app);
        Task saved = null;
        for (Task t : tasksStored.getChildren(tasksStored.getByTaskId(101).localId)) {
            if ("Return the crates".equals(t.getName())) {
                saved = t;
            }
        }
        assertNotNull(saved);
    }

    private static void clickRow(TaskActivity_ activity, String name) throws InterruptedException {
        ListView list = ((TaskListFragment) activity.getVisibleFragment()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Task task = ((TaskAdapter) list.getAdapter().getItem(i)).mTask;
            if (task != null && name.equals(task.getName())) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle(5);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private TaskActivity_ openCreateScreen() throws Exception {
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(5);
        shadowOf(activity).clickMenuItem(R.id.add);
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskEditFragment);
        return activity;
    }
}

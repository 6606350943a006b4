package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.R;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.fragments.TaskEditFragment;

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

    private TaskActivity_ openCreateScreen() throws Exception {
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(5);
        shadowOf(activity).clickMenuItem(R.id.add);
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskEditFragment);
        return activity;
    }
}

package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import eu.rallanor.R;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.fragments.TaskEditFragment;

@Config(shadows = FrameworkAbsSpinnerShadow.class)
public class TaskAttributesTest extends TaskTestSupport {

    private static final int RECEIVER_COLUMN = 4345;

    @Test
    public void attributeEditedInTheTaskEditorIsStoredAndUploaded() throws Exception {
        loginAndSync();
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(101).localId;
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class,
                TaskActivity_.intent(app).taskId(localId).get()).setup().get();
        idle(5);
        shadowOf(activity).clickMenuItem(R.id.editTask);
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskEditFragment);

        EditText receiver = (EditText) activity.findViewById(RECEIVER_COLUMN);
        assertEquals("Reception desk", receiver.getText().toString());
        receiver.setText("Back door");
        shadowOf(activity).clickMenuItem(R.id.save);
        idle(10);

        assertEquals("Back door", eu.rallanor.attributes.TableManager_.getInstance_(app)
                .getColumnValueByCode(TaskDataSource_.getInstance_(app).getByTaskId(101), "RECEIVER"));
        syncTasks(false);
        assertTrue(server.state().task(101).path("Attributes").toString().contains("Back door"));
        // an edit keeps the task's dates
        assertEquals("2030-12-31 18:00:00", server.state().task(101).path("ToDate").asText());
    }

    @Test
    public void aValueSetByCodeOnATaskWithoutValuesIsKept() throws Exception {
        loginAndSync();
        // task 102 has no values stored for its type's delivery table yet
        Task task = TaskDataSource_.getInstance_(app).getByTaskId(102);
        TableManager_ tables = TableManager_.getInstance_(app);
        tables.setColumnValueByColumnCode(task, "RECEIVER", "Gate 2");
        assertEquals("Gate 2", tables.getColumnValueByCode(task, "RECEIVER"));
    }
}

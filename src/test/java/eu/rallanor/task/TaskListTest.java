package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.rallanor.task.adapters.TaskAdapter;
import eu.rallanor.task.fragments.TaskDetailsFragment;
import eu.rallanor.task.fragments.TaskListFragment;

public class TaskListTest extends TaskTestSupport {

    @Test
    public void listShowsSyncedTasksAndSearchAndClickOpenDetails() throws Exception {
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        TaskListFragment list = (TaskListFragment) activity.getVisibleFragment();
        // the processing task first, then the separator row, then the others
        ListAdapter rows = list.getListAdapter();
        assertEquals(4, rows.getCount());
        assertEquals(102, (int) ((TaskAdapter) rows.getItem(0)).mTask.getId());

        list.onQueryTextChange("jurmala");
        idle(5);
        assertEquals(1, rows.getCount());
        assertEquals("Collect returns in Jurmala", ((TaskAdapter) rows.getItem(0)).mTask.getName());

        list.getListView().performItemClick(null, 0, 0);
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskDetailsFragment);
    }
}

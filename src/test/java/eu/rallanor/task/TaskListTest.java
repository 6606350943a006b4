package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.rallanor.R;
import eu.rallanor.task.adapters.TaskAdapter;
import eu.rallanor.task.data.Task;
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
        // a cleared search brings the list back in its order
        list.onQueryTextChange("");
        idle(5);
        assertEquals(102, (int) ((TaskAdapter) rows.getItem(0)).mTask.getId());

        list.getListView().performItemClick(null, 0, 0);
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskDetailsFragment);
    }

    @Test
    public void theTabChosenLastIsShownWhenTheListIsOpenedAgain() throws Exception {
        loginAndSync();
        TaskActivity_ first = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        // the archive, the last tab
        ActionBar bar = first.getSupportActionBar();
        int archive = bar.getTabCount() - 1;
        bar.selectTab(bar.getTabAt(archive));
        idle(5);
        first.finish();

        TaskActivity_ again = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        assertEquals(archive, again.getSupportActionBar().getSelectedNavigationIndex());
        // none of the three tasks is archived
        ListAdapter rows = ((TaskListFragment) again.getVisibleFragment()).getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            assertNull(((TaskAdapter) rows.getItem(i)).mTask);
        }
    }

    @Test
    public void tasksTickedAfterALongPressAreDeletedHereAndOnTheServer() throws Exception {
        loginAndSync();
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        TaskListFragment list = (TaskListFragment) activity.getVisibleFragment();
        ListView rows = list.getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(2), 2, 0);
        idle(2);
        assertEquals(102, (int) ((TaskAdapter) rows.getItemAtPosition(0)).mTask.getId());
        for (int i = 0; i < rows.getCount(); i++) {
            Task task = ((TaskAdapter) rows.getItemAtPosition(i)).mTask;
            if (task != null && task.getId() != 102) {
                rows.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
        shadowOf(activity).clickMenuItem(R.id.delete);
        idle(5);

        assertEquals(1, TaskDataSource_.getInstance_(app).getChildren(0).size());
        syncTasks(false);
        assertEquals(-1, server.state().task(101).path("Status").asInt());
        assertEquals(-1, server.state().task(103).path("Status").asInt());
        assertEquals(1, server.state().task(102).path("Status").asInt());
    }
}

/*
 * Saves tasks together with their picture changes, refreshes task objects in place from the data
 * source, and fills a status adapter with a task's current and next statuses. It keeps no state of
 * its own; every method works through the three injected collaborators.
 */
package eu.rallanor.task;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.adapters.TaskStatusAdapter;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskManager {
  @Bean
  FileManager mFileManager;
  @Bean
  TaskDataSource mDataSource;
  @Bean
  StatusGroupManager mManager;

  public void saveTask(Task task) throws IOException {
    saveTask(task, false);
  }

  /**
   * The task is saved through the data source before any picture is added or removed, so a save
   * that throws leaves the files untouched.
   */
  public void saveTask(Task task, boolean skipSurvey) throws IOException {
    mDataSource.save(true, skipSurvey, false, task);
    uploadPictures(task);
  }


  /**
   * Each added bitmap path goes to FileManager.add, then each removed one to remove.
   */
  private void uploadPictures(Task task) throws IOException {
    if (task != null) {
      for (String s : task.getBitmaps().getAdded()) {
        mFileManager.add(task, s);
      }
      for (String s : task.getBitmaps().getRemoved()) {
        mFileManager.remove(task, s);
      }
    }
  }

  /**
   * Returns early when the target list is null, even if routes or objects are present.
   */
  public void refreshObjectsProperties(Task pTask) {
    if (pTask == null || pTask.getTarget() == null) {
      return;
    }

    // Targets, routes and objects are refreshed together with one data-source query.
    List<TaskObject> taskObjects = Lists.newArrayList(Iterables.concat(pTask.getTarget(), pTask.getRoutes(), pTask.getObjects()));
    if (taskObjects.isEmpty()) {
      return;
    }

    // The id set drops duplicates so each object is requested once.
    Set<Integer> taskObjectIds = Sets.newHashSet(Iterables.transform(taskObjects, TaskObject.ID_EXTRACTOR));

    // Maps.uniqueIndex throws IllegalArgumentException if the source returns two objects with the
    // same id.
    Map<Integer, TaskObject> freshTaskObjects = Maps.uniqueIndex(mDataSource.getTaskObjects(pTask, taskObjectIds.toArray(new Integer[0])), TaskObject.ID_EXTRACTOR);
    TaskObject freshObject;
    for (TaskObject oldObject : taskObjects) {
      freshObject = freshTaskObjects.get(oldObject.id);
      if (freshObject != null) {
        // Objects are updated in place, so the task's own lists see the new values; an object
        // missing from the fresh results keeps its old values, and an id listed twice updates both
        // copies.
        oldObject.copyFrom(freshObject);
      }
    }
  }

  public void refreshObjectProperties(TaskObject pTaskObject) {
    if (pTaskObject == null) {
      return;
    }

    // Only the first returned object is used.
    List<TaskObject> freshPropertiesList = mDataSource.getTaskObjects(pTaskObject.task, pTaskObject.id);
    if (freshPropertiesList.isEmpty()) {
      return;
    }
    pTaskObject.copyFrom(freshPropertiesList.get(0));
  }

  public void updateAdapter(Task pTask, TaskStatusAdapter pAdapter) {
    // Notifications stay off while the list is rebuilt, so observers see one change rather than
    // one per add.
    pAdapter.setNotifyOnChange(false);
    try {
      pAdapter.clear();
      Set<Integer> nextStatusIds = mManager.getNextStatuses(pTask, false);
      // The current status goes first, followed by the next statuses in the set's iteration order.
      pAdapter.add(mManager.getStatus(pTask));
      for (Integer statusId : nextStatusIds) {
        pAdapter.add(mManager.getStatus(pTask, statusId));
      }
    } finally {
      // Notifications are turned back on and one change is fired even if building the list failed.
      pAdapter.setNotifyOnChange(true);
      pAdapter.notifyDataSetChanged();
    }
  }
}

/*
 * Builds a TaskManager with its collaborators wired from a context: each getInstance_ call returns
 * a new instance, while the data source it receives is the shared TaskDataSource_ singleton.
 * rebind rewires the same instance for a new context.
 */
package eu.rallanor.task;

import android.content.Context;

import eu.rallanor.managers.FileManager_;
import eu.rallanor.managers.StatusGroupManager_;

public final class TaskManager_
    extends TaskManager {

  private Context context_;

  private TaskManager_(Context context) {
    context_ = context;
    init_();
  }

  public static TaskManager_ getInstance_(Context context) {
    return new TaskManager_(context);
  }

  private void init_() {
    mDataSource = TaskDataSource_.getInstance_(context_);
    mFileManager = FileManager_.getInstance_(context_);
    mManager = StatusGroupManager_.getInstance_(context_);
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}

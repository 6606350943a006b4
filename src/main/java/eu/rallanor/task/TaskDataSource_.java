/*
 * Concrete singleton of TaskDataSource: getInstance_ builds it once from the application context,
 * injects the managers, sync helpers and loader it depends on, then runs the superclass init().
 * invokeSync moves the superclass sync onto a background executor.
 */
package eu.rallanor.task;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.calendar.CalendarSync_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskDataSource_
    extends TaskDataSource {

  private Context context_;

  /**
   * Process-wide instance, created on the first getInstance_ call.
   */
  private static TaskDataSource_ instance_;

  private TaskDataSource_(Context context) {
    context_ = context;
  }

  public static TaskDataSource_ getInstance_(Context context) {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // Keeping the application context rather than the caller's ties the singleton to no single
      // Activity.
      instance_ = new TaskDataSource_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    mApp = MapPostApplication_.getInstance();
    mUserManager = UserManager_.getInstance_(context_);
    mUserTimeZone = UserTimeZone_.getInstance_(context_);
    mCalendarSync = CalendarSync_.getInstance_(context_);
    mStatusGroupManager = StatusGroupManager_.getInstance_(context_);
    mTableManager = TableManager_.getInstance_(context_);
    mStatusManager = TaskStatusManager_.getInstance_(context_);
    mTaskSync = TaskSync_.getInstance_(context_);
    mLoader = MapPostDataLoader_.getInstance_(context_);
    mContext = context_;
    // init() runs only after every field above is assigned, so it can use any of them.
    init();
  }

  @Override
  void invokeSync() {
    // The superclass sync runs as a BackgroundExecutor task with id "TASK_DATA_SOURCE_SYNC_JOB"
    // after a 15000 ms (15 s) delay; the caller returns at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("TASK_DATA_SOURCE_SYNC_JOB", 15000L, "") {
      @Override
      public void execute() {
        try {
          TaskDataSource_.super.invokeSync();
        } catch (Throwable e) {
          // Any failure is passed to the default uncaught-exception handler instead of being lost
          // on the worker thread.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

}

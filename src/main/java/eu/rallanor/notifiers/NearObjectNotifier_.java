/*
 * Subclass that supplies NearObjectNotifier's collaborators from a Context and runs
 * processLocation on a background executor. All five bean fields are set before init(), because
 * init() registers with the bus and may process the sticky Location at once, which uses them.
 */
package eu.rallanor.notifiers;

import android.content.Context;
import android.location.Location;

import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.BackgroundExecutor;

public final class NearObjectNotifier_ extends NearObjectNotifier {

  private Context context_;

  private NearObjectNotifier_(Context context) {
      super();
      context_ = context;
      init_();
  }

  public static NearObjectNotifier_ getInstance_(Context context) {
      return new NearObjectNotifier_(context);
  }

  private void init_() {
      mTaskDataSource = TaskDataSource_ .getInstance_(context_);
      mEventBus = EventBusProxy_ .getInstance_(context_);
      mStatusGroupManager = StatusGroupManager_ .getInstance_(context_);
      mUserSettingsManager = UserSettingsManager_ .getInstance_(context_);
      mNearObjectDisplayer = NearObjectDisplayer_ .getInstance_(context_);
      init();
  }

  /**
   * Reruns init_, building new collaborators and calling init() again, which registers with the
   * bus and rechecks the sticky Location.
   */
  public void rebind(Context context) {
      context_ = context;
      init_();
  }

  /**
   * Hands the parent method to the executor and returns at once; any throwable reaching here goes
   * to the default uncaught-exception handler.
   */
  protected void processLocation(final Location pLocation) {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          public void execute() {
              try {
                  NearObjectNotifier_ .super.processLocation(pLocation);
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      }
      );
  }

}

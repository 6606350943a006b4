/*
 * Subclass that gives NearObjectDisplayer its collaborators from a Context and moves its annotated
 * methods onto threads: show() to a background executor, cancelAllCroutons() and showMessage() to
 * the UI thread. Because these overrides return at once, the parent's show() keeps running while
 * its cancel and display requests wait on the UI thread.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import eu.rallanor.chunk.TaskTemplater_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.SoundVibrateNotification_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class NearObjectDisplayer_ extends NearObjectDisplayer {

  private Context context_;

  private NearObjectDisplayer_(Context context) {
      super();
      context_ = context;
      init_();
  }

  /**
   * Each call returns a new instance with its own isShowing and remembered ids, so that state is
   * kept only in the one object a caller holds.
   */
  public static NearObjectDisplayer_ getInstance_(Context context) {
      return new NearObjectDisplayer_(context);
  }

  /**
   * Fills every bean field, and mContext only for an Activity context; unlike the notifiers, no
   * init() hook runs here.
   */
  private void init_() {
      mUserSettingsManager = UserSettingsManager_ .getInstance_(context_);
      mTaskTemplater = TaskTemplater_ .getInstance_(context_);
      mEventBus = EventBusProxy_ .getInstance_(context_);
      mSoundVibrateNotif = SoundVibrateNotification_ .getInstance_(context_);
      if (context_ instanceof Activity) {
          mContext = ((Activity) context_);
      } else {
          Log.w("NearObjectDisplayer_", ("Due to Context class " + context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
      }
  }

  /**
   * Reruns the injection with the new context; a non-Activity context leaves the earlier mContext
   * in place.
   */
  public void rebind(Context context) {
      context_ = context;
      init_();
  }

  /**
   * Posts the parent body to the UI thread with zero delay, since Crouton calls touch views.
   */
  void cancelAllCroutons() {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              NearObjectDisplayer_ .super.cancelAllCroutons();
          }
      }
      , 0L);
  }

  /**
   * Posts the parent body to the UI thread and returns at once, so show() does not wait for the
   * banner.
   */
  void showMessage(final String message) {
      UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
              NearObjectDisplayer_ .super.showMessage(message);
          }
      }
      , 0L);
  }

  /**
   * Runs the parent show() on the background executor; any throwable goes to the default
   * uncaught-exception handler.
   */
  public void show(final List<Task> pTasks, final Task procTask) {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          public void execute() {
              try {
                  NearObjectDisplayer_.super.show(pTasks, procTask);
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }
      }
      );
  }

}

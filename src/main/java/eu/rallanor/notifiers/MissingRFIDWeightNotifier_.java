/*
 * Subclass that builds MissingRFIDWeightNotifier's collaborators from a Context and runs
 * processRFIDSWithMissingWeight on a background executor. Order matters: preferences, string,
 * event bus and displayer are all set before init() runs, because init() registers with the bus
 * and immediately processes the sticky event using them.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.events.RFIDWithMissingWeightEvent;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.BackgroundExecutor;

public final class MissingRFIDWeightNotifier_ extends MissingRFIDWeightNotifier {

  private Context context_;

  private MissingRFIDWeightNotifier_(Context context) {
      super();
      context_ = context;
      init_();
  }

  public static MissingRFIDWeightNotifier_ getInstance_(Context context) {
      return new MissingRFIDWeightNotifier_(context);
  }

  /**
   * Resources are read from context_, so context_ must be non-null. A non-Activity context still
   * gets every other field; only mContext is left unset.
   */
  private void init_() {
      Resources resources_ = context_.getResources();
      mPrefs = new MapPostPref_(context_);
      mMissWeight = resources_.getString(R.string.missing_weight);
      mEventBus = EventBusProxy_.getInstance_(context_);
      mMissingRFIDWeightDisplayer = MissingRFIDWeightDisplayer_.getInstance_(context_);
      if (context_ instanceof Activity) {
          mContext = ((Activity) context_);
      } else {
          Log.w("MissingRFIDWeightNotifi", ("Due to Context class " + context_ .getClass().getSimpleName())+", the @RootContext Activity won't be populated");
      }
      // Last step, since registering and processing the sticky event need every field set above.
      init();
  }

  /**
   * Reruns init_, so new collaborators are built and init() registers this object with the bus and
   * reprocesses the sticky event again.
   */
  public void rebind(Context context) {
      context_ = context;
      init_();
  }

  /**
   * Queues the parent method with empty id and serial and zero delay, then returns at once; any
   * throwable is passed to the default uncaught-exception handler.
   */
  public void processRFIDSWithMissingWeight(final RFIDWithMissingWeightEvent e) {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
          public void execute() {
              try {
                  MissingRFIDWeightNotifier_.super.processRFIDSWithMissingWeight(e);
              } catch (Throwable throwable) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
              }
          }
      }
      );
  }

}

/*
 * Wires TaskTrackService's manager and data-source fields from the service itself when it is
 * created. It runs tasksChanged on AndroidAnnotations' BackgroundExecutor with the same id and
 * one-second delay declared on the base method. An IntentBuilder_ for starting the service is also
 * provided.
 */
package eu.rallanor.task.track;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.managers.TrackingProfileManager_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.utils.ServiceUtils_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class TaskTrackService_ extends TaskTrackService {


    /**
     * Returns a builder whose intents target TaskTrackService_, the class that performs the field
     * wiring.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Uses the service itself as the Context for every bean and the preferences.
     */
    private void init_() {
        mPrefs = new MapPostPref_(this);
        mDataSource = TaskDataSource_.getInstance_(this);
        mTrackingSettingsManager = TrackingSettingsManager_.getInstance_(this);
        mTrackingProfileManager = TrackingProfileManager_.getInstance_(this);
        mServiceUtils = ServiceUtils_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Fields are filled before the base onCreate, so they are set before onStartCommand can
        // register the observer.
        init_();
        super.onCreate();
    }

    @Override
    void tasksChanged() {
        // The id "TaskTrackService" equals the base ID, so stopBackgroundTask's cancelAll reaches
        // this job, which starts after 1000 ms.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("TaskTrackService", 1000, "") {
            @Override
            public void execute() {
                try {
                /* delegate method execution */
                    TaskTrackService_.super.tasksChanged();
                } catch (Throwable e) {
                    // Any exception from the delegated call is passed to the default
                    // uncaught-exception handler instead of being dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Intent builder bound to this service class, used through the static intent method.
     */
    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, TaskTrackService_.class);
        }

    }

}

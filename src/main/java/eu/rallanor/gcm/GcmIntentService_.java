package eu.rallanor.gcm;

import android.content.Context;

import eu.rallanor.gcm.json.TaskCreateMessage;
import eu.rallanor.gcm.json.TaskDeleteMessage;
import eu.rallanor.gcm.json.TaskListDeleteMessage;
import eu.rallanor.gcm.json.TaskUpdateMessage;
import eu.rallanor.managers.GooglePlayServicesManager_;
import eu.rallanor.managers.MapPostSettingsManager_;
import eu.rallanor.managers.MenuManager_;
import eu.rallanor.managers.TrackingProfileManager_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.tracking.sync.TrackingSync_;
import eu.rallanor.user.settings.sync.UserSettingsSync_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.ServiceUtils_;
import eu.cyvevel.managers.GCMManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

/**
 * Generated subclass that injects beans and moves task handlers onto a background executor.
 */
public final class GcmIntentService_
    extends GcmIntentService
{


    public static GcmIntentService_.IntentBuilder_ intent(Context context) {
        return new GcmIntentService_.IntentBuilder_(context);
    }

    private void init_() {
        mTrackingSync = TrackingSync_.getInstance_(this);
        mMenuManager = MenuManager_.getInstance_(this);
        mTrackingSettingsManager = TrackingSettingsManager_.getInstance_(this);
        mTrackingProfileManager = TrackingProfileManager_.getInstance_(this);
        mMapPostSettingsManager = MapPostSettingsManager_.getInstance_(this);
        mTaskSync = TaskSync_.getInstance_(this);
        mGoogleManager = GooglePlayServicesManager_.getInstance_(this);
        mUserSettingsSync = UserSettingsSync_.getInstance_(this);
        mServiceUtils = ServiceUtils_.getInstance_(this);
        mGCMManager = GCMManager_.getInstance_(this);
        mEventBus = EventBusProxy_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Beans must be set before super.onCreate, since the service may handle messages right
        // after.
        init_();
        super.onCreate();
    }

    @Override
    void taskUpdated(final TaskUpdateMessage message) {
        // Runs off the calling thread with no id, delay or serial key, so task syncs may run in
        // parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GcmIntentService_.super.taskUpdated(message);
                } catch (Throwable exception) {
                    // Failures go to the default uncaught handler instead of being lost on the
                    // worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    @Override
    void taskCreated(final TaskCreateMessage message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GcmIntentService_.super.taskCreated(message);
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    @Override
    void taskDeleted(final TaskDeleteMessage message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GcmIntentService_.super.taskDeleted(message);
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    @Override
    void taskListDeleted(final TaskListDeleteMessage message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    GcmIntentService_.super.taskListDeleted(message);
                } catch (Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<GcmIntentService_.IntentBuilder_>
    {

        public IntentBuilder_(Context context) {
            super(context, GcmIntentService_.class);
        }

    }

}

/*
 * Subclass that injects the service's @Bean fields from their singleton instances, moves
 * getUserBeaconId onto a background executor, and supplies an intent builder for starting this
 * class.
 */
package eu.rallanor.ibksbeacon.service;

import android.content.Context;

import eu.rallanor.attributes.TableManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BeaconTaskService_ extends BeaconTaskService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    /**
     * Runs before super.onCreate, so the managers are set before BeaconTaskService.onCreate and
     * any timer tick uses them.
     */
    private void init_() {
        mDataSource = TaskDataSource_.getInstance_(this);
        mLoader = MapPostDataLoader_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mTableManager = TableManager_.getInstance_(this);
        mStatusManager = StatusGroupManager_.getInstance_(this);
        mEventBus = EventBusProxy_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    /**
     * Queues the base lookup and returns at once. Any Throwable it raises is passed to the
     * thread's default uncaught exception handler.
     */
    public void getUserBeaconId() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {

                    BeaconTaskService_.super.getUserBeaconId();

                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);

                }
            }

        });
    }

    /**
     * Builds intents aimed at BeaconTaskService_, so started services get the injected subclass.
     */
    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, BeaconTaskService_.class);
        }
    }
}

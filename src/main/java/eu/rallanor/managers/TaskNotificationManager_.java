/*
 * Creates and wires a TaskNotificationManager for a given context and moves its delete onto a
 * background executor.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.dao.User;

import org.androidannotations.api.BackgroundExecutor;

public final class TaskNotificationManager_ extends TaskNotificationManager {
    private Context context_;

    private TaskNotificationManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Returns a new instance on each call; nothing is shared between callers.
     */
    public static TaskNotificationManager_ getInstance_(Context context) {
        return new TaskNotificationManager_(context);
    }

    private void init_() {
        mApp = MapPostApplication_.getInstance();
        mUserManager = UserManager_.getInstance_(context_);
        mContext = context_;
        init();
    }

    /**
     * Swaps the context and reruns all wiring, including init, so mContext and mDao are refreshed.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Queues the deletion and returns at once; any throwable goes to the default uncaught
     * exception handler.
     */
    @Override
    void delete(final User user, final long cutOffTime) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TaskNotificationManager_.super.delete(user, cutOffTime);
                } catch (Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

}

/*
 * Subclass that fills the injected fields by hand from a context and reroutes two methods:
 * showError is posted to the main thread and loadTask runs on a background executor. Each
 * getInstance_ call builds a new instance.
 */
package eu.rallanor.task.manager;

import android.content.Context;

import eu.rallanor.chunk.TaskTemplater_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class TaskRouteManager_
    extends TaskRouteManager
{

    private Context context_;

    private TaskRouteManager_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskRouteManager_ getInstance_(Context context) {
        return new TaskRouteManager_(context);
    }

    /**
     * Fields are set before init runs, because init reads mUserSettingsManager.
     */
    private void init_() {
        mDataSource = TaskDataSource_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mManager = StatusGroupManager_.getInstance_(context_);
        mTaskTemplater = TaskTemplater_.getInstance_(context_);
        mUserSettingsManager = UserSettingsManager_.getInstance_(context_);
        mContext = context_;
        init();
    }

    /**
     * Swaps the context and rebuilds every dependency and the settings from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    void showError(final String pMessage) {
        // Posts the dialog to the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                TaskRouteManager_.super.showError(pMessage);
            }

        }
        , 0L);
    }

    @Override
    void loadTask() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The parent's finally still counts the latch down before any throwable
                    // reaches the default handler below.
                    TaskRouteManager_.super.loadTask();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        }
        );
    }


}

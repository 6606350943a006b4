/*
 * Builds and wires TaskStatusManager objects: each getInstance_ call makes a new manager for the
 * given context, fills every collaborator field, keeps the context as the FragmentActivity when it
 * is one, then calls the parent's init. rebind repeats the whole wiring for another context. Two
 * methods are moved onto the main thread. showDialog runs directly when already on it and posts
 * otherwise, while performLatrapsActions is always posted, even from the main thread, so it runs
 * later rather than inside the caller's call.
 */
package eu.rallanor.task;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.access.UserRoles_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.attributes.ValuesDataSource_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.rfid.validators.TaskReceivedRFIDValidator_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.user.UserDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.HyperionChecker_;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.UiThreadExecutor;

public final class TaskStatusManager_
    extends TaskStatusManager
{

    private Context context_;

    private TaskStatusManager_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskStatusManager_ getInstance_(Context context) {
        return new TaskStatusManager_(context);
    }

    private void init_() {
        mApplication = MapPostApplication_.getInstance();
        mUserTimeZone = UserTimeZone_.getInstance_(context_);
        mDataSource = TaskDataSource_.getInstance_(context_);
        mValuesDataSource = ValuesDataSource_.getInstance_(context_);
        mStatusManager = StatusGroupManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mDialogManager = StatusChangeDialogManager_.getInstance_(context_);
        mTableManager = TableManager_.getInstance_(context_);
        mUserDataSource = UserDataSource_.getInstance_(context_);
        mUserRoles = UserRoles_.getInstance_(context_);
        mTaskManager = TaskManager_.getInstance_(context_);
        mSettingsManager = UserSettingsManager_.getInstance_(context_);
        mFileManager = FileManager_.getInstance_(context_);
        mEventBus = EventBusProxy_.getInstance_(context_);
        mTaskSync = TaskSync_.getInstance_(context_);
        mHyperionCheck = HyperionChecker_.getInstance_(context_);
        mTaskReceivedRFIDValidator = TaskReceivedRFIDValidator_.getInstance_(context_);
        mTaskUtils = TaskUtils_.getInstance_(context_);
        // Only a FragmentActivity context fills mFragmentActivity; with any other context the
        // field keeps its earlier value (null on first wiring) and a warning is logged.
        if (context_ instanceof FragmentActivity) {
            mFragmentActivity = ((FragmentActivity) context_);
        } else {
            Log.w("TaskStatusManager_", "Due to Context class "+ context_ .getClass().getSimpleName()+", the @RootContext FragmentActivity won't be populated");
        }
        // init runs last, after every field above is set.
        init();
    }

    /**
     * Every collaborator field is replaced by a fresh lookup for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override()
    void showDialog(final CompletableFuture<Boolean> pFuture, final int title, final int msg) {
        // When already on the main thread the parent runs synchronously, without posting.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDialog((pFuture), (title), (msg));
        }
        else {
            // Posted with zero delay, so it runs on a later main-loop turn and this method returns
            // before the dialog is shown.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskStatusManager_.super.showDialog(pFuture, title, msg);
                }
            }, 0L);
        }
    }

    @Override()
    void performLatrapsActions(final Task pTask, final FragmentActivity pActivity, final Integer pNewStatus, final Boolean pDontAsk, final Boolean pLatrapsDontAddChild, final CompletableFuture<Boolean> pResult) {
        // No thread check here: the work is always queued, so callers get control back before it
        // runs and must wait on pResult for the outcome.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskStatusManager_.super.performLatrapsActions(pTask, pActivity, pNewStatus, pDontAsk, pLatrapsDontAddChild, pResult);
            }
        }, 0L);
    }

}

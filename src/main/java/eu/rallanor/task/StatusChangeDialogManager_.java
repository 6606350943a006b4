/*
 * Gives the dialog manager's prompts a Context and a fixed thread rule. A Context supplies three
 * confirmation strings and the collaborator objects that the inherited dialog logic uses. Most
 * overrides run the base dialog method directly when called on the main thread and post it there
 * otherwise. The picture, signature and missing-RFID prompts are always posted, even from the main
 * thread. setNewTarget is the one method pushed onto a background executor. Create instances
 * through getInstance_, and call rebind to switch to another Context; both fill every field before
 * any prompt can use them.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import eu.rallanor.callback.Callback;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.unit.view.TaskAskAttributeDialog_;
import eu.rallanor.task.unit.view.TaskUnitQuantityDialog_;
import eu.rallanor.user.UserDataSource_;

import java.util.Set;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public final class StatusChangeDialogManager_ extends StatusChangeDialogManager {

    /**
     * The Context that init_ reads resources and collaborators from; rebind replaces it.
     */
    private Context context_;

    /**
     * init_ runs here, so every inherited field is set before the instance is returned to any
     * caller.
     */
    private StatusChangeDialogManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a fresh instance on each call rather than reusing one, so every call repeats all the
     * lookups in init_.
     */
    public static StatusChangeDialogManager_ getInstance_(Context context) {
        return new StatusChangeDialogManager_(context);
    }

    /**
     * Must run after context_ is assigned: it reads the three confirmation strings and asks the
     * new context for each collaborator, overwriting any values set by an earlier call.
     */
    private void init_() {
        Resources resources_ = context_.getResources();
        confirm_task_user = resources_.getString(eu.rallanor.R.string.confirm_task_user);
        confirmTaskFinish = resources_.getString(eu.rallanor.R.string.confirm_task_finish);
        confirmTaskStart = resources_.getString(eu.rallanor.R.string.confirm_task_start);
        mUserManager = UserManager_.getInstance_(context_);
        mUserDataSource = UserDataSource_.getInstance_(context_);
        mManager = StatusGroupManager_.getInstance_(context_);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mTaskManager = TaskManager_.getInstance_(context_);
        mMapObjectDataSource = MapObjectDataSource_.getInstance_(context_);
        mTaskUnitQuantityDialog = TaskUnitQuantityDialog_.getInstance_(context_);
        mTaskAskAttributeDialog = TaskAskAttributeDialog_.getInstance_(context_);
        mTemplater = TaskTemplateGenerator_.getInstance_(context_);
    }

    /**
     * Swaps the Context and reruns init_, so the strings and every collaborator come from the new
     * context and none come from the old one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showCantChangeToStatus(final Activity pContext, final Task pTask) {
        // On the main thread the base dialog runs synchronously inside this call; from any other
        // thread it is queued below, and the caller returns before the dialog exists.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showCantChangeToStatus(pContext, pTask);
        } else {
            // Posted with zero delay, so the base method still runs on the main thread, after the
            // work already queued there.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    // The qualified super reaches the base implementation; an unqualified call
                    // would bind to this override and repeat the thread check.
                    StatusChangeDialogManager_.super.showCantChangeToStatus(pContext, pTask);
                }

            }, 0L);
        }
    }

    @Override
    public void confirmUserChange(final Activity pActivity, final Task pTask, final Callback<Boolean> pCallback) {
        // Same thread rule as above; the answer reaches the caller only through pCallback, which
        // may arrive after this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmUserChange(pActivity, pTask, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.confirmUserChange(pActivity, pTask, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void confirmStatusChangeToFinished(final Activity pContext, final Task pTask, final int pNewStatus, final CompletableFuture<Boolean> pCallback) {
        // The future is handed through unchanged; whoever waits on it must not block the main
        // thread, because the dialog that completes it runs there.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmStatusChangeToFinished(pContext, pTask, pNewStatus, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.confirmStatusChangeToFinished(pContext, pTask, pNewStatus, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void confirmStatusChangeToProcessing(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // Same main-thread dispatch; pCallback is completed by the base dialog once the user
        // answers.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmStatusChangeToProcessing(pContext, pTask, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.confirmStatusChangeToProcessing(pContext, pTask, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void queryAttributeValues(final FragmentActivity pActivity, final Task pTask, final Set<String> pAttributes, final CompletableFuture<Boolean> pCallback) {
        // Both queryAttributeValues overloads dispatch the same way; this one passes no request
        // code to the base method.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.queryAttributeValues(pActivity, pTask, pAttributes, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.queryAttributeValues(pActivity, pTask, pAttributes, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void queryAttributeValues(final FragmentActivity pActivity, final Task pTask, final Set<String> pAttributes, final CompletableFuture<Boolean> pCallback, final int pRequestCode) {
        // Passes pRequestCode along unchanged, whether the call runs at once or is posted.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.queryAttributeValues(pActivity, pTask, pAttributes, pCallback, pRequestCode);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.queryAttributeValues(pActivity, pTask, pAttributes, pCallback, pRequestCode);
                }

            }, 0L);
        }
    }

    @Override
    public void queryUser(final FragmentActivity pContext, final CompletableFuture<String> pCallback, final int title) {
        // The title id is passed through to the base method as given; this method does not check
        // it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.queryUser(pContext, pCallback, title);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.queryUser(pContext, pCallback, title);
                }

            }, 0L);
        }
    }

    @Override
    public void confirmAddNewSubtask(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // Same pattern: a direct call on the main thread, a zero-delay post otherwise.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmAddNewSubtask(pContext, pTask, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.confirmAddNewSubtask(pContext, pTask, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void askForUnits(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // The TaskUnitQuantityDialog_ fetched in init_ is available to the base method by the time
        // this runs.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.askForUnits(pContext, pTask, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.askForUnits(pContext, pTask, pCallback);
                }

            }, 0L);
        }
    }

    @Override
    public void askForAttribute(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback, final String attribute) {
        // The attribute string is captured as final so the posted Runnable can still pass it on
        // after this method returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.askForAttribute(pContext, pTask, pCallback, attribute);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    StatusChangeDialogManager_.super.askForAttribute(pContext, pTask, pCallback, attribute);
                }

            }, 0L);
        }
    }

    @Override
    public void askForPicture(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // No thread check here, unlike the methods above: the call is posted even from the main
        // thread, so the prompt only appears after the current main-thread work ends.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StatusChangeDialogManager_.super.askForPicture(pContext, pTask, pCallback);
            }

        }, 0L);
    }

    @Override
    public void askForSignature(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // Always posted in the same way as askForPicture, so the signature prompt never runs
        // inside this call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StatusChangeDialogManager_.super.askForSignature(pContext, pTask, pCallback);
            }

        }, 0L);
    }

    @Override
    public void askForConfirmForMissingRFID(final Activity pContext, final Task pTask, final String message, final CompletableFuture<Boolean> pCallback) {
        // Always posted; message and pCallback are captured and handed to the base method when the
        // Runnable runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                StatusChangeDialogManager_.super.askForConfirmForMissingRFID(pContext, pTask, message, pCallback);
            }

        }, 0L);
    }

    @Override
    public void setNewTarget(final Task pTask, final Set<MapObject> objects) {
        // Runs the base setNewTarget on a background thread and returns at once, so the caller
        // gets no result and no exception from the update.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    StatusChangeDialogManager_.super.setNewTarget(pTask, objects);
                } catch (Throwable e) {
                    // Any Throwable goes to the process's default uncaught-exception handler, so a
                    // failure surfaces as it would on an ordinary thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}

/*
 * Drives a task through a status change as one chain of asynchronous steps, where each step may
 * check data, show a dialog or write records before the next one runs. setStatus builds the chain
 * from PassOnTrueFunction steps, each given a ResultStep holding its index and the result so far.
 * Once a step answers false, every later step is skipped and the chain's future ends as false. The
 * mStep field records the index of the step reached, so steps below it are passed over, and it is
 * saved and restored with the activity state. After the write, parent and child statuses are
 * adjusted, grouped tasks are carried along and the next task may be started automatically.
 */
package eu.rallanor.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import eu.rallanor.MapPostApplication;
import eu.rallanor.R;
import eu.rallanor.access.UserRoles;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.ValuesDataSource;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.callback.Callback;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.LatrapsAddedNewChildEvent;
import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.tracking.events.TaskAutoStatusChanged;
import eu.rallanor.objects.tracking.events.TaskStoppedEvent;
import eu.rallanor.rfid.validators.TaskReceivedRFIDValidator;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.task.type.json.TaskType;
import eu.rallanor.user.UserDataSource;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.HyperionChecker;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionStage;
import java8.util.function.BiConsumer;
import java8.util.function.Consumer;
import java8.util.function.Function;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

/**
 * Injected bean; the step counter in mStep belongs to one instance, so nested status changes on
 * other tasks go through a fresh instance from TaskStatusManager_.getInstance_ so as not to
 * disturb it.
 */
@EBean
public class TaskStatusManager {

    private static final String TAG = "TaskStatusManager";

    /**
     * Index of the step the running chain has reached; PassOnTrueFunction passes over every step
     * whose index is lower, dialog steps raise it by one, and it goes back to 0 when a chain
     * completes.
     */
    private int mStep = 0;

    /**
     * Bundle key under which mStep is saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String TASK_STATUS_MANAGER_STEP = "TASK_STATUS_MANAGER_STEP";

    @App
    MapPostApplication mApplication;

    @RootContext
    FragmentActivity mFragmentActivity;

    @Bean
    public UserTimeZone mUserTimeZone;

    @Bean
    StatusGroupManager mStatusManager;

    @Bean
    StatusChangeDialogManager mDialogManager;

    /**
     * Filled in init from the application's DAO session.
     */
    RFIDDataDao mRFIDDataDao;

    /**
     * Weak hold on the activity; every step and dialog reads it through get() and treats a cleared
     * reference as a refusal rather than keeping the activity alive.
     */
    WeakReference<FragmentActivity> mActivity;

    @Bean
    UserRoles mUserRoles;

    @Bean
    TaskDataSource mDataSource;

    @Bean
    UserSettingsManager mSettingsManager;

    @Bean
    TaskManager mTaskManager;

    @Bean
    FileManager mFileManager;

    @Bean
    TaskSync mTaskSync;

    @Bean
    HyperionChecker mHyperionCheck;

    @Bean
    TableManager mTableManager;

    @Bean
    ValuesDataSource mValuesDataSource;

    @Bean
    UserManager mUserManager;

    @Bean
    UserDataSource mUserDataSource;

    @Bean
    TaskUtils mTaskUtils;

    @Bean
    EventBusProxy mEventBus;

    @Bean
    TaskReceivedRFIDValidator mTaskReceivedRFIDValidator;

    /**
     * Runs after injection; the root context is moved into the weak reference and the strong field
     * is cleared, so only mActivity refers to the activity afterwards.
     */
    @AfterInject
    void init() {
        this.mActivity = new WeakReference<FragmentActivity>(mFragmentActivity);
        mFragmentActivity = null;
        mRFIDDataDao = mApplication.getDaoSession().getRFIDDataDao();
    }

    /**
     * Stores the current step so a recreated activity can resume past finished steps, then closes
     * any open dialogs, which belong to the old activity.
     */
    public void onSaveInstanceState (Bundle outState) {
        outState.putInt(TASK_STATUS_MANAGER_STEP, mStep);
        mDialogManager.closeDialogs();
    }

    /**
     * The key check keeps mStep at its current value when the bundle was not written by
     * onSaveInstanceState.
     */
    public void onRestoreInstanceState (Bundle savedInstanceState) {
        if(savedInstanceState.containsKey(TASK_STATUS_MANAGER_STEP))
            mStep = savedInstanceState.getInt(TASK_STATUS_MANAGER_STEP);
    }

    /**
     * Shortcut for the full setStatus with no known next task and with child creation allowed in
     * the Latraps step.
     */
    public CompletableFuture<Boolean> setStatus(Task pTask, int pNewStatus, boolean pNotify,
            boolean pCascade, boolean pDontAsk, Callback<Task> pCallback) {
        return setStatus(pTask, null, pNewStatus, pNotify, pCascade, pDontAsk, false, pCallback);
    }

    /**
     * Returns a future that ends true only when every step passed and the new status was written;
     * the callback, when given, then gets the task reloaded from storage.
     */
    CompletableFuture<Boolean> setStatus(Task pTask, Task pNextTask, int pNewStatus,
            boolean pNotify, boolean pCascade, boolean pDontAsk,
            boolean pLatrapsDontAddChild, Callback<Task> pCallback) {
        final Callback<Task> callback = pCallback;
        User user = mUserManager.getLoggedInUser();
        // Nothing to do without a logged-in user or when the task already has the requested
        // status; the future is already complete with false, so the callback is not called.
        if(user == null || pTask.getStatus().equals(pNewStatus)) {
            return CompletableFuture.completedFuture(false);
        }
        // Seed of the chain: step index 0 with a passing result, so the first step runs.
        CompletableFuture<ResultStep> initialStage = CompletableFuture.completedFuture(ResultStep.build(0, true));
        // Steps get indices 0 to 15 in this order, from checkHyperion at 0 to
        // changeGroupedTaskStatus at 15; with mStep restored as 11, steps 0 to 10 pass without
        // running and performLVMZDZ is the first to run. DateTime.now is evaluated while the chain
        // is built, so the timestamps written later are those of this call, not of the moment the
        // dialogs are closed.
        CompletableFuture<ResultStep> currentStage = initialStage
            .thenCompose(checkHyperion(pTask, user))
            .thenCompose(rootTaskChildrenAreNotSynchronized(pTask))
            .thenCompose(childrenAreNotSynchronized(pTask))
            .thenCompose(checkForChildrenWithDefaultStatus(pTask, pNewStatus))
            .thenCompose(checkUserAndConfirm(pTask, user, pDontAsk))
            .thenCompose(checkOtherTasksNotProcessing(pTask, pNewStatus, user, pDontAsk))
            .thenCompose(checkDistanceToObject(pTask, pNewStatus))
            .thenCompose(
                confirmStatusChangeToFinished(pTask, pNewStatus, pDontAsk, pLatrapsDontAddChild))
            .thenCompose(fillStatusChangeAttributes(pTask, pNewStatus))
            .thenCompose(performKlasDeil(pTask, pNewStatus))
            .thenCompose(checkTaskContainsPhoto(pTask, pNewStatus, pDontAsk))
            .thenCompose(performLVMZDZ(pTask, pNewStatus, pDontAsk))
            .thenCompose(checkTaskHasReceivedRFIDS(pTask, pNewStatus, pDontAsk))
            .thenCompose(performLatraps(pTask, pNewStatus, pDontAsk, pLatrapsDontAddChild))
            .thenCompose(
                performStatusChange(pTask, pNewStatus, user,
                        DateTime.now(
                                mUserTimeZone.getTimeZoneObject()), pCascade, pNotify))
            .thenCompose(changeGroupedTaskStatus(pTask, pNextTask, pNewStatus));
        // Drops the step index; the caller only sees whether the last step passed.
        CompletableFuture<Boolean> result = currentStage.thenApply(resultStep -> {
            return resultStep.mResult;
        });
        // Runs on success, refusal or exception alike; an exception from any step (for example the
        // IOException in checkOtherTasksNotProcessing) ends here and is only logged.
        return result.whenComplete((res, error) -> {
            // Resets the counter so the next chain on this instance starts from step 0.
            mStep = 0;
            if (error != null) {
                Log.e(TAG, "Error", error);
            } else if (res && callback != null) {
                Task newTask = null;
                try {
                    // The task is reloaded so the callback sees the values saved by
                    // performStatusChange, not the object the caller passed in.
                    newTask = mDataSource.getById(pTask.localId);
                    callback.onCallback(newTask);
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
            }
        });
    }

    /**
     * Step 3: refuses the change when the data source reports children that block the requested
     * status, showing a dialog that names the task.
     */
    private PassOnTrueFunction checkForChildrenWithDefaultStatus(final Task pTask,
            final int pNewStatus) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                // Users for whom isKlasDeil is true skip this check entirely.
                if (mUserManager.isKlasDeil()) {
                    return CompletableFuture.completedFuture(true);
                }
                // A false answer from noChildrenWithDefaultStatus both shows the dialog and stops
                // the chain.
                if (!mDataSource.noChildrenWithDefaultStatus(pTask, pNewStatus)) {
                    mDialogManager.showCantChangeToStatus(activity, pTask);
                    return CompletableFuture.completedFuture(false);
                } else {
                    return CompletableFuture.completedFuture(true);
                }
            }
        };
    }

    /**
     * Step 11: for LVMZDZ users finishing an LVMZDZ task that has no invoices, asks for a
     * signature; the dialog manager completes the future with the answer.
     */
    private PassOnTrueFunction performLVMZDZ(final Task pTask, final Integer pStatus,
            final Boolean pDontAsk) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                Task task = null;
                try {
                    task = mDataSource.getById(pTask.localId);
                } catch (IOException e) {
                }
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                // The task is reloaded so the finish check and the invoice check see stored data
                // rather than the caller's object.
                if (mUserManager.isLVMZDZ() &&
                        TaskType.isLVMZDZ(pTask.getTypeId()) &&
                        mStatusManager.isFinished(task, pStatus) &&
                        !mDataSource.hasInvoices(task)) {

                    // With pDontAsk the signature is not requested and the step passes.
                    if (pDontAsk) {
                        result.complete(true);
                    } else {
                        // Raising the counter marks this dialog step as reached, so the steps
                        // before it are passed over if the chain is built again after the activity
                        // is recreated.
                        mStep++;
                        mDialogManager.askForSignature(activity, task, result);
                    }
                    return result;
                } else {
                    result.complete(true);
                    return CompletableFuture.completedFuture(true);
                }
            }
        };
    }

    /**
     * Step 10: asks for a picture before finishing when the photo setting demands one and the task
     * has none yet.
     */
    private PassOnTrueFunction checkTaskContainsPhoto(final Task pTask, final Integer pStatus,
            final Boolean pDontAsk) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                Task task = null;
                try {
                    task = mDataSource.getById(pTask.localId);
                } catch (IOException e) {
                }
                boolean isLVMZDZ = TaskType.isLVMZDZ(task.getTypeId());
                boolean isLatraps = TaskType.isLatraps(task.getTypeId());
                String taskType = mTableManager.getColumnValueByCode(pTask, "TASK_TYPE");
                String transportation = mTableManager.getColumnValueByCode(pTask, "TRANSPORTATION");
                boolean isKlasDeilTransport = TaskType.isKlasDeil(task.getTypeId()) && taskType != null && taskType.equals("3")
                        && transportation != null && transportation.equals("1");
                String force_photo_on_complete = mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.forcePhotoOnComplete;
                // Passes unless all hold: the task is of type Latraps or LVMZDZ or is a KlasDeil
                // task with TASK_TYPE "3" and TRANSPORTATION "1", the new status is a finished
                // one, forcePhotoOnComplete is "1", and (except for that KlasDeil case) the task
                // has no upload hash, no queued files and no bitmaps. The KlasDeil case asks even
                // when pictures already exist.
                if(task == null || (!isLatraps && !isLVMZDZ && !isKlasDeilTransport) ||
                        !mStatusManager.isFinished(task, pStatus) || !"1".equals(force_photo_on_complete)
                        || (!isKlasDeilTransport && !Strings.isNullOrEmpty(task.getUploadHash())) ||
                        (!isKlasDeilTransport && (!mFileManager.getQueuedFiles(task).isEmpty() || !task.getBitmaps().isEmpty()))) {
                    return CompletableFuture.completedFuture(true);
                }
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                // With pDontAsk the picture is skipped and the step passes; otherwise the dialog
                // manager completes the future.
                if(pDontAsk) {
                    result.complete(true);
                } else {
                    mStep++;
                    mDialogManager.askForPicture(activity, task, result);
                }
                return result;
            }
        };
    }

    /**
     * Step 12: when finishing a task, runs the received-RFID validator and, on an error message,
     * lets the user confirm or refuse through a dialog.
     */
    public PassOnTrueFunction checkTaskHasReceivedRFIDS(final Task pTask, final Integer pStatus, final Boolean pDontAsk) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                // Latraps tasks and tasks whose values equal a freshly built Values object are not
                // checked.
                if(TaskType.isLatraps(pTask.getTypeId()) || pTask.getValues().equals(new Values())) {
                    return CompletableFuture.completedFuture(true);
                }
                Task task = null;
                try {
                    task = mDataSource.getById(pTask.localId);
                } catch (IOException e) {
                }
                // A task that can't be loaded, or a status that is not a finished one, lets the
                // step pass.
                if(task == null || !mStatusManager.isFinished(task, pStatus)) {
                    return CompletableFuture.completedFuture(true);
                }
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                // The validator returns null when the task's RFID data is acceptable under the
                // current user settings; any other value is the message shown in the confirmation
                // dialog.
                String error =
                        mTaskReceivedRFIDValidator.checkIfTaskRFIDGood(task, mSettingsManager.getCurrentUserSettings());
                if(error == null) {
                    result.complete(true);
                } else {
                    mDialogManager.askForConfirmForMissingRFID(activity, task, error, result);
                }
                return result;
            }
        };
    }

    /**
     * Step 0: when the checker says the task needs it, the checker itself decides the result;
     * otherwise the step passes.
     */
    private PassOnTrueFunction checkHyperion(final Task pTask, final User user) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                if (mHyperionCheck != null && mHyperionCheck.checkIfNeedToRun(pTask)) {
                    mHyperionCheck.hyperionRunningAndWifiEnabled(result);
                } else {
                    result.complete(true);
                }
                return result;
            }
        };
    }

    //Checks if parent task is synchronized
    private PassOnTrueFunction rootTaskChildrenAreNotSynchronized(final Task pTask) {
        // Step 1: compares the parent's stored sub-task count with the number of child rows held
        // locally; a mismatch shows the not-synchronized dialog, which always refuses.
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                Task task = null;
                // A localParentId of 0 means the task has no parent, so there is nothing to
                // compare.
                if (pTask.localParentId == 0) {
                    result.complete(true);
                } else {
                    try {
                        task = mDataSource.getById(pTask.localParentId);
                    } catch (IOException e) {
                        // A future completes only once, so the false set here stands even though
                        // the null task later falls into the branch that calls complete(true).
                        result.complete(false);
                        Log.e(TAG, "Failed to get tasks parent");
                    }
                }
                // Example: a parent reporting 3 sub-tasks with only 2 children stored locally
                // fails the check and stops the chain.
                if (task != null) {
                    Integer subTaskCount = task.getSubTaskCount();
                    long children = mDataSource.getChildrenCount(task.localId);
                    if (!checkTaskSubTasksAreSynced(subTaskCount, children)) {
                        showTaskNotSynchronizedDialog(result);
                    } else {
                        result.complete(true);
                    }
                } else {
                    result.complete(true);
                }
                return result;
            }
        };
    }

    //Checks if children tasks are synchronized
    private PassOnTrueFunction childrenAreNotSynchronized(final Task pTask) {
        // Step 2: the same count comparison as step 1, applied to the task being changed and its
        // own children.
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                Integer subTaskCount = pTask.getSubTaskCount();
                long children = mDataSource.getChildrenCount(pTask.localId);
                if (!checkTaskSubTasksAreSynced(subTaskCount, children)) {
                    showTaskNotSynchronizedDialog(result);
                } else {
                    result.complete(true);
                }
                return result;
            }
        };
    }

    /**
     * Equality of the reported count and the local child count; a task reporting 0 sub-tasks with
     * no local children passes.
     */
    private boolean checkTaskSubTasksAreSynced(Integer subTaskCount, long mDataSourceChildrenCount) {
        Long subTaskCountAsLong = Long.valueOf(subTaskCount);
        return  subTaskCountAsLong.longValue() == mDataSourceChildrenCount;
    }

    /**
     * Step 6: for the status value 4 only, refuses the change when the task utilities find the
     * user too far from the task's target.
     */
    private PassOnTrueFunction checkDistanceToObject(final Task pTask, final Integer pNewStatus) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                if (pNewStatus == 4 && !mTaskUtils.isAcceptableDistanceToTarget(pTask)) {
                    showTargetTooFarDialog(result);
                } else {
                    result.complete(true);
                }
                return result;
            }
        };
    }

    /**
     * Dialog that only informs; both its buttons and cancelling complete the future with false.
     */
    void showTargetTooFarDialog(final CompletableFuture<Boolean> result) {
        showDialog(result,R.string.task_completion_failed, R.string.too_far_from_target);
    }

    /**
     * Same refusing dialog, used by steps 1 and 2.
     */
    void showTaskNotSynchronizedDialog(final CompletableFuture<Boolean> result) {
        showDialog(result,R.string.warning, R.string.task_not_synchronized);
    }

    /**
     * REUSE propagation runs the body at once when called on the UI thread and posts it there
     * otherwise; without a live activity nothing is shown and the future is left as it is.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showDialog(final CompletableFuture<Boolean> pFuture, int title, int msg) {
        FragmentActivity activity = mActivity.get();
        if(activity != null) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both refuse, so these dialogs can only end the chain.
                            pFuture.complete(false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pFuture.complete(false);
                        }
                    }).create();
            dialog.show();
        }
    }

    /**
     * Step 4: when the task is assigned to a different user, asks whether to take it over;
     * pDontAsk or an unassigned task lets it pass.
     */
    private PassOnTrueFunction checkUserAndConfirm(final Task pTask, final User user,
            final boolean pDontAsk) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                CompletableFuture<Boolean> result;
                // The user id is narrowed to int before comparing, as the task stores its assignee
                // as an Integer.
                if(!pDontAsk && pTask.getUserId() != null &&
                    !pTask.getUserId().equals(Long.valueOf(user.getUserId()).intValue())) {
                    result = new CompletableFuture<Boolean>();
                    CompletableFuture<Boolean> future = result;
                    mDialogManager.confirmUserChange(activity, pTask, new Callback<Boolean>() {
                        @Override
                        public void onCallback(Boolean pItem) {
                            future.complete(pItem);
                        }
                    });
                } else {
                    result = CompletableFuture.completedFuture(true);
                }
                return result;
            }
        };
    }

    /**
     * Step 7: asks for confirmation before a finished status unless pDontAsk is set or the Latraps
     * child-adding is suppressed.
     */
    private PassOnTrueFunction confirmStatusChangeToFinished(final Task pTask,
            final Integer pNewStatus, final boolean pDontAsk, final boolean pLatrapsDontAddChild) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                boolean isFinished = mStatusManager.isFinished(pTask, pNewStatus);
                // Calls from the Latraps flow with pLatrapsDontAddChild set skip this confirmation
                // as well.
                if (!pDontAsk && !pLatrapsDontAddChild && isFinished) {
                    mDialogManager.confirmStatusChangeToFinished(activity, pTask, pNewStatus,
                            result);
                } else {
                    result.complete(true);
                }
                return result;
            }
        };
    }

    /**
     * Step 5: when the new status is a processing one, finds other processing tasks of this user
     * among the siblings and parents and stops them before the change goes on.
     */
    private PassOnTrueFunction checkOtherTasksNotProcessing(final Task pTask, final Integer pNewStatus, final User pUser,
            final boolean pDontAsk) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                final CompletableFuture<Boolean> firstResultFunction = new CompletableFuture<Boolean>();

                try {
                    // Statuses that are not processing ones need no check and pass straight away.
                    if(!mStatusManager.isProcessing(pTask, pNewStatus)) {
                        firstResultFunction.complete(true);
                    } else {
                        // Candidates are the children of this task's parent plus every parent up
                        // the chain, kept only when assigned to this user and currently
                        // processing, with the task itself removed; the list is copied so later
                        // status writes don't change it.
                        final List<Task> otherProcessingTasks = ImmutableList.copyOf(Iterables.filter(
                                Iterables.filter(
                                        Iterables.concat(
                                                mDataSource
                                                        .getChildren(pTask.localParentId),
                                                mDataSource
                                                        .collectParents(pTask)),
                                        Predicates.and(
                                                TaskPredicates
                                                        .assignedToMe(
                                                                Long.valueOf(
                                                                        pUser
                                                                                .getUserId())
                                                                        .intValue()),
                                                TaskPredicates.processing(mStatusManager)
                                        )
                                ),
                                Predicates.<Task>not(
                                        Predicates.<Task>equalTo(
                                                pTask))));
                        // The stop step is attached before the first future is completed, so
                        // completing it with true runs the stops and completing it with false
                        // skips them.
                        CompletableFuture<Boolean> stopOtherProcessing = firstResultFunction.thenCompose(stopOtherProcessingTasks(pTask, otherProcessingTasks));
                        // With pDontAsk the other tasks are stopped without asking; with an empty
                        // list the stop step has nothing to do and passes.
                        if (pDontAsk) {
                            firstResultFunction.complete(true);
                        } else if(otherProcessingTasks.isEmpty()) {
                            firstResultFunction.complete(true);
                        } else {
                            // Only the first conflicting task is shown in the confirmation, though
                            // a yes stops every task in the list.
                            Task other = Iterables.getFirst(otherProcessingTasks, null);
                            mDialogManager.confirmStatusChangeToProcessing(activity, other, firstResultFunction);
                        }
                        // The chain waits on the stops, not on the confirmation alone.
                        return stopOtherProcessing;
                    }
                } catch (IOException e) {
                    // The exception travels through the chain and is logged in setStatus'
                    // whenComplete.
                    firstResultFunction.completeExceptionally(e);
                }
                return firstResultFunction;
            }
        };
    }


    /**
     * Turns the user's answer into the stopping of each other processing task; a false answer or a
     * vanished activity refuses the status change.
     */
    private Function<Boolean, CompletableFuture<Boolean>> stopOtherProcessingTasks(Task pTask, List<Task> pOtherProcessingTasks) {
        return new Function<Boolean, CompletableFuture<Boolean>>() {
            @Override
            public CompletableFuture<Boolean> apply(Boolean pStatus) {
                FragmentActivity activity = mActivity.get();
                CompletableFuture<Boolean> fut = new CompletableFuture<Boolean>();
                // The futures returned by the nested setStatus calls decide whether this step
                // passes.
                if(pStatus && activity != null) {
                    CompletableFuture<Boolean> stops = CompletableFuture.completedFuture(true);
                    for (Task otherProcessingTask : pOtherProcessingTasks) {
                        // The task's own parent is left as it is; cascading from the new
                        // processing status is left to adjust it.
                        if(pTask.localParentId == otherProcessingTask.localId) {
                            continue;
                        }
                        // The first next status offered for the other task is used to stop it;
                        // with none available the change can't go on.
                        Set<Integer> nextStatuses = mStatusManager.getNextStatuses(otherProcessingTask, false);
                        if (nextStatuses.isEmpty()) {
                            mDialogManager.showCantChangeToStatus(activity, otherProcessingTask);
                            fut.complete(false);
                            break;
                        }
                        // The set's first element by iteration order is taken as the target
                        // status.
                        Integer nextStatus = Iterables.get(nextStatuses, 0);
                        // Cascading is used when this task is a root or the other task has a
                        // different parent; for a sibling under the same parent it is off, so the
                        // shared parent is not changed by the stop.
                        boolean cascade = pTask.localParentId == 0 || pTask.localParentId != otherProcessingTask.localParentId;
                        // Each stop goes through a fresh manager with its own step counter. The
                        // stops run one after another, and this step passes only when all of them
                        // have been made; a refused stop refuses this change too.
                        stops = stops.thenCompose(stopped -> !stopped ? CompletableFuture.completedFuture(false)
                                : TaskStatusManager_.getInstance_(activity)
                                .setStatus(otherProcessingTask,
                                        nextStatus,
                                        false, cascade, false,
                                        null));
                    }
                    // A break above already completed fut with false, and that answer is returned
                    // instead of the stop chain.
                    if(!fut.isDone()) {
                        return stops;
                    }
                } else {
                    fut.complete(false);
                }
                return fut;
            }
        };
    }


    /**
     * Step 8: when the new status requires attributes to be filled, shows the attribute dialog,
     * which decides the result.
     */
    private PassOnTrueFunction fillStatusChangeAttributes(
            final Task pTask, final Integer pNewStatus) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                CompletableFuture<Boolean> result;
                Set<String> attributes = mStatusManager
                        .getStatusChangeAttributes(pTask, pNewStatus);

                // With no required attributes the step passes without a dialog.
                if (!attributes.isEmpty()) {
                    result = new CompletableFuture<Boolean>();
                    mDialogManager.queryAttributeValues(activity, pTask, attributes, result);
                } else {
                    result = CompletableFuture.completedFuture(true);
                }
                return result;
            }
        };
    }

    /**
     * Step 14: writes the new status with its timestamps and owner, then, when cascading, the
     * resulting parent and child changes, all in one save.
     */
    PassOnTrueFunction performStatusChange(final Task pTask, final Integer pNewStatus,
            final User pUser, final DateTime pNow, final Boolean pCascade,
            final Boolean pNotify) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                // The status-change attribute codes are read here to copy them from the task to
                // its children in checkChildren.
                Set<String> attributes = mStatusManager
                        .getStatusChangeAttributes(pTask, pNewStatus);
                Long taskId = pTask.localId;
                Task task = null;
                try {
                    task = mDataSource.getById(taskId);
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                    return CompletableFuture.completedFuture(false);
                }
                if(task == null) {
                    return CompletableFuture.completedFuture(false);
                }

                boolean isProcessing = mStatusManager.isProcessing(task, pNewStatus);
                boolean isFinished = mStatusManager.isFinished(task, pNewStatus);

                // Leaving a processing status adds the time since the last update to the elapsed
                // time; an update 10 minutes before pNow adds 600 seconds.
                if (mStatusManager.isProcessing(task) && !isProcessing) {
                    DateTime updateDate = new DateTime(task.getUpdatedDate());
                    task.setElapsedTime(
                            task.getElapsedTime() + updateDate.numSecondsFrom(pNow));
                }

                // The start date is set when entering processing only if none is stored or the
                // stored text can't be parsed, so a restarted task keeps its first start date.
                if (isProcessing && (Strings.isNullOrEmpty(task.getStartedDate()) ||
                        !DateTime.isParseable(task.getStartedDate()))) {
                    task.setStartedDate(pNow.format("YYYY-MM-DD hh:mm:ss"));
                }

                // Every change to a finished status writes the finish date again.
                if (isFinished) {
                    task.setFinishDate(pNow.format("YYYY-MM-DD hh:mm:ss"));
                }
                // The changing user becomes the task's assignee.
                task.setUserId(Long.valueOf(pUser.getUserId()).intValue());
                task.setUsername(pUser.getUsername());

                task.setUpdatedDate(pNow.format("YYYY-MM-DD hh:mm:ss"));
                task.setStatus(pNewStatus);
                // Insertion order and duplicate removal: the task itself first, then parents, then
                // children, each saved once.
                LinkedHashSet<Task> tasksToUpdate = new LinkedHashSet<Task>();
                tasksToUpdate.add(task);
                // Cascading is skipped for KlasDeil users, whose parents and children keep their
                // statuses.
                if(pCascade && !mUserManager.isKlasDeil()) {
                    try {
                        tasksToUpdate.addAll(checkParent(task));
                    } catch (IOException e) {
                        Log.e(TAG, "Error", e);
                    }
                    tasksToUpdate.addAll(checkChildren(task, attributes));
                }
                try {
                    // A save failure is only logged and the step still passes.
                    mDataSource.save(pNotify, true, false, tasksToUpdate.toArray(new Task[0]));
                } catch (JsonProcessingException e) {
                    Log.e(TAG, "Error", e);
                }
                return CompletableFuture.completedFuture(true);
            }
        };
    }

    /**
     * Step 15: after the write, a finished or problem status carries grouped tasks along or starts
     * the next task, and a stopped status posts a TaskStoppedEvent.
     */
    PassOnTrueFunction changeGroupedTaskStatus(final Task pTask, final Task pNextTask,
            final Integer pNewStatus) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                // The statuses are judged from the requested value, not from the stored task.
                boolean isFinished = mStatusManager.isFinished(pTask, pNewStatus);
                boolean isProblem = mStatusManager.isProblem(pTask, pNewStatus);
                boolean isStopped = mStatusManager.isStopped(pTask, pNewStatus);
                // Grouping by attributes takes the place of the plain automatic start; both end in
                // autoStartNextTask.
                if(isFinished || isProblem) {
                    if(groupingNeeded()) {
                        setGroupedTaskStatusAndAttributes(pTask, activity);
                    } else {
                        try {
                            autoStartNextTask(activity, mDataSource.getById(pTask.localId), pNextTask);
                        } catch (IOException e) {
                            Log.e(TAG, "Error");
                        }
                    }
                }
                if(isStopped) {
                    mEventBus.post(new TaskStoppedEvent(pTask));
                }
                return CompletableFuture.completedFuture(true);
            }
        };
    }

    /**
     * Walks forward through following tasks whose grouping attribute values match this task's,
     * giving each the outcome of its predecessor, then starts the next task after the group.
     */
    void setGroupedTaskStatusAndAttributes(Task pTask, final FragmentActivity pActivity) {
        try {
            // groupingAttributes is a comma-separated list of attribute codes; "A,B" gives the set
            // {A, B}.
            ImmutableSet<String> groupingAttributes = ImmutableSet.copyOf(
                    Splitter.on(",")
                            .split(mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.groupingAttributes));
            // A task with none of the grouping values set starts no group walk.
            Set<String> oldAttributes = getAttributeValues(pTask, groupingAttributes);
            if(!oldAttributes.isEmpty()) {
                List<Task> toSave = new ArrayList<Task>();
                // The loop moves pTask forward to each matched task, so after it pTask is the last
                // task in the group; the finally block starts from there.
                for (Task next = getNextTask(pTask); next != null &&
                        getAttributeValues(next, groupingAttributes).equals(oldAttributes);
                        pTask = next, next = getNextTask(pTask)) {
                    // A problem on the previous task marks the next one as a problem too.
                    if(this.mStatusManager.isProblem(pTask)) {
                        this.mStatusManager.setProblem(next);
                    } else {
                        // Otherwise the next task is set processing with 1 second elapsed and the
                        // attributes copied, saved, then replaced by a new Task built from it and
                        // set finished; both are saved in that order.
                        this.mStatusManager.setNextProcessing(next);
                        next.setElapsedTime(1);
                        this.mTableManager.copyAttributes(pTask, next, this.mStatusManager.getStatusChangeAttributes(next));
                        toSave.add(next);
                        next = new Task(next);
                        this.mStatusManager.setFinished(next);
                    }
                    // The previous task's status-change attributes are copied into the next task
                    // in either branch.
                    this.mTableManager.copyAttributes(pTask, next, this.mStatusManager.getStatusChangeAttributes(pTask));
                    toSave.add(next);
                }
                // One save for the whole group after the walk.
                mDataSource.save(toSave.toArray(new Task[0]));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            // Runs even after an exception, starting from whatever task pTask refers to at that
            // point.
            autoStartNextTask(pActivity, pTask, null);
        }
    }

    //Collect grouping attributes
    private Set<String> getAttributeValues(Task pTask, Set<String> pGroupingAttributes) {
        // Insertion order is kept and duplicates dropped; set equality ignores order, so {x, y}
        // matches {y, x}.
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        // Flattens the nested group, column and value maps into one set of values.
        Collection<Values.ColumnGroupValueMap> groups = mTableManager.getFragmentValues(pTask, pGroupingAttributes).values();
        for(Values.ColumnGroupValueMap group : groups) {
            for(Values.ColumnValueMap column : group.values()) {
                Iterables.addAll(values, Iterables.concat(column.values()));
            }
        }
        return values;
    }


    //True if grouping attributes are set
    private boolean groupingNeeded() {
        // An empty or missing setting turns grouping off.
        return !Strings.isNullOrEmpty(mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.groupingAttributes);
    }

    /**
     * When the task's autoStartNextTask flag is "1", finds the next unfinished task and moves it
     * to its next processing status, asking first when that task is a problem.
     */
    private void autoStartNextTask(final FragmentActivity pActivity, Task pTask, Task pNextTask) {
        if ("1".equals(pTask.autoStartNextTask)) {
            // A given next task is replaced by a lookup when missing or already finished.
            if (pNextTask == null || mStatusManager.isFinished(pNextTask)) {
                pNextTask = getNextTask(pTask);
            }
            if (pNextTask != null) {
                // Finished tasks are skipped by recursing from them; each recursion checks that
                // task's own flag.
                if (mStatusManager.isFinished(pNextTask)) {
                    autoStartNextTask(pActivity, pNextTask, null);
                } else {
                    final Task fTask = pNextTask;
                    final Callback<Boolean> callback = new Callback<Boolean>() {
                        @Override
                        public void onCallback(Boolean pItem) {
                            if (pItem) {

                                // A null next processing status leaves the task as it is.
                                Integer nextProcessingStatus = mStatusManager.getNextProcessingStatusWithNull(fTask);
                                if (nextProcessingStatus != null) {

                                    Log.v(TAG,"Status auto change: " + fTask.getName() + " to " + nextProcessingStatus);

                                    // A fresh manager runs the nested change with notify, cascade
                                    // and pDontAsk set, so only checks without dialogs can refuse
                                    // it.
                                    CompletableFuture<Boolean> result = TaskStatusManager_.getInstance_(pActivity).
                                            setStatus(fTask, nextProcessingStatus.intValue(), true, true, true, null);
                                    result.whenComplete(new BiConsumer<Boolean, Throwable>() {
                                        @Override
                                        public void accept(Boolean started, Throwable error) {
                                            if(Boolean.TRUE.equals(started)) {
                                                Log.v(TAG,"Sending event TaskAutoStatusChanged");
                                                mEventBus.post(new TaskAutoStatusChanged(fTask));
                                            }
                                        }
                                    });

                                }
                            } else {
                                // Refusing to start a problem task moves on to the task after it.
                                autoStartNextTask(pActivity, fTask, null);
                            }
                        }
                    };

                    // Only problem tasks need confirmation; others are started at once.
                    if(mStatusManager.isProblem(pNextTask)) {
                        mDialogManager.confirmStartProblemTask(pActivity, pNextTask, callback);
                    } else {
                        callback.onCallback(true);
                    }
                }
            } else {
                // Reached when no next task exists; the event is posted with that null value.
                mEventBus.post(new TaskAutoStatusChanged(pNextTask));
            }
        }
    }

    /**
     * Only tasks without children have a next task; a parent gets null.
     */
    private Task getNextTask(Task pTask) {
        Task next = null;
        // The data source decides order among leaf tasks.
        if(mDataSource.getChildrenCount(pTask.localId) == 0) {
            next = mDataSource.getNextTask(pTask);
        }
        return next;
    }

    /**
     * Collects children changed by the parent's new status, recursing through every level; the
     * changed objects are returned for saving, not saved here.
     */
    private Set<Task> checkChildren(Task task, Set<String> attributes) {
        LinkedHashSet<Task> result = new LinkedHashSet<Task>();
        if(mDataSource.getChildrenCount(task.localId) > 0) {
            List<Task> children = mDataSource.getChildrenOrdered(task);
            // Children are collected only when copyAttributes reports a change.
            if(!attributes.isEmpty()) {
                for (Task child : children) {
                    try {
                        if (mTableManager.copyAttributes(task, child, attributes)) {
                            result.add(child);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            }

            boolean isProcessing = mStatusManager.isProcessing(task);
            boolean isFinished = mStatusManager.isFinished(task);
            boolean isStopped = mStatusManager.isStopped(task);

            // A processing parent with no processing child starts its first child by order index
            // that is neither finished nor a problem.
            if(isProcessing && Iterables.isEmpty(Iterables.filter(children, TaskPredicates.processing(mStatusManager)))) {
                //No task is active
                Collections.sort(children, TaskComparators.ORDER_INDEX_COMPARATOR);
                for (Task child : children) {
                    boolean isChildFinished = mStatusManager.isFinished(child);
                    boolean isChildProblem = mStatusManager.isProblem(child);
                    if(!isChildFinished && !isChildProblem) {
                        mStatusManager.setNextProcessing(child);
                        result.add(child);
                        break;
                    }
                }
            }
            // A stopped parent stops its processing children; a finished parent finishes children
            // that are processing or stopped.
            for (Task child : children) {
                boolean isChildStopped = mStatusManager.isStopped(child);
                boolean isChildProcessing = mStatusManager.isProcessing(child);
                if(!isProcessing && isStopped && isChildProcessing) {
                    mStatusManager.setStopped(child);
                    result.add(child);
                } else if(!isProcessing && isFinished && (isChildProcessing || isChildStopped)) {
                    mStatusManager.setFinished(child);
                    result.add(child);
                }
                // The recursion reads the child's status after the changes above, so a child just
                // finished also finishes its own children.
                result.addAll(checkChildren(child, attributes));
            }
        }
        return result;
    }

    /**
     * Walks up from the task, changing each parent to fit its child and returning every changed
     * parent.
     */
    private Set<Task> checkParent(Task pTask) throws IOException {
        LinkedHashSet<Task> result = new LinkedHashSet<Task>();
        if(pTask != null && pTask.localParentId != 0) {
            //Check parent
            Task parent = mDataSource.getById(pTask.localParentId);
            //Current parent is not null
            if(parent != null) {
                boolean parentIsFinished = mStatusManager.isFinished(parent);
                boolean parentIsProcessing = mStatusManager.isProcessing(parent);
                boolean parentIsStopped = mStatusManager.isStopped(parent);
                boolean parentIsDefault = mStatusManager.isDefault(parent);
                boolean isStopped = mStatusManager.isStopped(pTask);
                boolean isProcessing = mStatusManager.isProcessing(pTask);
                boolean isProblem = mStatusManager.isProblem(pTask);
                boolean isFinished = mStatusManager.isFinished(pTask);
                // A processing child starts a parent that is default, stopped or finished.
                if(isProcessing && (parentIsDefault || parentIsStopped || parentIsFinished)) {
                    mStatusManager.setNextProcessing(parent);
                    result.add(parent);
                } else if(isStopped && parentIsProcessing) {
                    mStatusManager.setStopped(parent);
                    result.add(parent);
                } else if(isProblem || isFinished) {
                    // The second argument, false, is passed as the data source expects; only null
                    // versus non-null is used here.
                    Boolean isFinishedOrProblem = mDataSource.allSiblingsAreFinishedOrProblem(pTask, false);
                    if(isFinishedOrProblem == null) {
                        //There are other tasks that are not completed
                        if(parentIsDefault) {
                            //Parent is default, so set it to be IN_PROGRESS
                            mStatusManager.setNextProcessing(parent);
                            result.add(parent);
                        }
                    } else {
                        //Set parent as COMPLETED
                        mStatusManager.setFinished(parent);
                        result.add(parent);
                    }
                }
                // Recursion uses the parent as changed above, so the rules apply again one level
                // higher.
                result.addAll(checkParent(parent));
            }
        }
        return result;
    }

    /**
     * Step 13: handles the Latraps flow and the forced unit question; other tasks pass when
     * forceAskForUnits is "0".
     */
    private PassOnTrueFunction performLatraps(final Task pTask, final Integer pNewStatus,
            final Boolean pDontAsk, final Boolean pLatrapsDontAddChild) {
        return new PassOnTrueFunction() {
            @Override
            public CompletableFuture<Boolean> apply(FragmentActivity activity) {
                CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                // The forced-unit question applies to any task type once the setting is not "0".
                if(!TaskType.isLatraps(pTask.getTypeId()) &&
                        mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.forceAskForUnits
                                .equals("0")) {
                    result.complete(true);
                } else {
                    Boolean dontAddChild = pLatrapsDontAddChild;
                    // With a non-"0" setting the unit question replaces the Latraps actions below.
                    if (!mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.forceAskForUnits
                            .equals("0")) {
                        String units[] = mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.forceAskForUnits
                                .split(",");
                        // The first comma-separated entry, trimmed, names the attribute to ask
                        // for; "A, B" asks for "A".
                        String unit = units.length > 0 ? units[0].trim() : "";
                        // Asked only for subtasks of type id 4 moving to a finished status; every
                        // other case passes.
                        if (pTask.localParentId != 0
                                && pTask.getTypeId().equals(4) && mStatusManager.isFinished(pTask, pNewStatus)) {
                            askForAttributeFill(pTask, activity, false, result, unit);
                        } else {
                            result.complete(true);
                        }
                    } else {
                        // Reached only for Latraps tasks with the setting at "0".
                        performLatrapsActions(pTask, activity, pNewStatus, pDontAsk, dontAddChild, result);
                    }
                }
                return result;
            }

        };
    }

    /**
     * Runs on the UI thread, as it may show dialogs; result is completed here or by the dialogs.
     */
    @UiThread
    void performLatrapsActions(Task pTask, FragmentActivity pActivity, Integer pNewStatus,
            Boolean pDontAsk, Boolean pLatrapsDontAddChild, CompletableFuture<Boolean> result) {

        // Finishing a subtask asks about units and a follow-up subtask unless pDontAsk is set.
        if(pTask.localParentId != 0 && mStatusManager.isFinished(pTask, pNewStatus)) {
            if(!pDontAsk) {
                askLatrapsQuestions(pTask, pActivity, pLatrapsDontAddChild, result);
            } else {
                //Go on with transaction
                result.complete(true);
            }
        } else {
            // A root task with no children entering processing gets one child created, with a
            // sticky event for Latraps tasks.
            if(pTask.localParentId == 0 &&
                    mDataSource.getChildrenCount(pTask.localId) == 0 && mStatusManager.isProcessing(pTask, pNewStatus)) {
                try {
                    mDataSource.createChild(mDataSource.getById(pTask.localId), null);
                    if(TaskType.isLatraps(pTask.getTypeId())) {
                        mEventBus.postSticky(new LatrapsAddedNewChildEvent());
                    }
                } catch (IOException e) {
                    Log.e(TAG,"Error", e);
                }
            }
            result.complete(true);
        }
    }

    /**
     * Opens the units dialog; the future it completes drives the follow-up questions built in
     * createUnitFuture.
     */
    private void askLatrapsQuestions(Task pTask, FragmentActivity pActivity,
            Boolean pLatrapsDontAddChild, CompletableFuture<Boolean> result) {
        CompletableFuture<Boolean> childConfirmed = createUnitFuture(pTask, pActivity, pLatrapsDontAddChild, result);
        mDialogManager.askForUnits(pActivity, pTask, childConfirmed);
    }

    /**
     * The attribute name is passed through to the dialog manager, which completes result.
     */
    private void askForAttributeFill(Task pTask, FragmentActivity pActivity,
            Boolean pLatrapsDontAddChild, CompletableFuture<Boolean> result, String pAttributeName) {
        mDialogManager.askForAttribute(pActivity, pTask, result, pAttributeName);
    }

    /**
     * Builds the chain that runs once the units dialog completes: ask whether to add another
     * subtask, then create it or update the parents, then complete pResult.
     */
    private CompletableFuture<Boolean> createUnitFuture(
            final Task pTask, final FragmentActivity pActivity, final Boolean pLatrapsDontAddChild,
            final CompletableFuture<Boolean> pResult) {
        final CompletableFuture<Boolean> unitSaved = new CompletableFuture<Boolean>();
        // The value the units dialog completes with is not read; completing unitSaved in any
        // normal way runs the chain.
        unitSaved.thenCompose(
                new Function<Boolean, CompletionStage<Boolean>>() {
                    @Override
                    public CompletionStage<Boolean> apply(Boolean pStatus) {
                        final CompletableFuture<Boolean> childConfirmed = new CompletableFuture<Boolean>();
                        CompletableFuture<Boolean> newSubtaskConfirmed = childConfirmed.thenCompose(
                                new Function<Boolean, CompletionStage<Boolean>>() {
                                    @Override
                                    public CompletionStage<Boolean> apply(Boolean pStatus) {
                                        CompletableFuture<Boolean> taskCreated = null;
                                        // Suppressed child-adding and multitask types skip the
                                        // question and act as a no.
                                        if(pLatrapsDontAddChild ||
                                                TaskType.isMultitask(pTask.getTypeId())) {
                                            taskCreated = CompletableFuture.completedFuture(false);
                                        } else {
                                            taskCreated = new CompletableFuture<Boolean>();
                                            mDialogManager.confirmAddNewSubtask(pActivity, pTask,
                                                    taskCreated);
                                        }
                                        return taskCreated;
                                    }
                                });
                        // A yes creates a sibling under the same parent; a no re-checks the
                        // parents so a finished last child can finish them.
                        CompletableFuture<Void> writeParents = newSubtaskConfirmed.thenAccept(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean pAddNewChild) {
                                        if (pAddNewChild) {
                                            try {
                                                mDataSource.createChild(mDataSource
                                                                .getById(pTask.localParentId),
                                                        null);
                                                if (TaskType.isLatraps(pTask.getTypeId())) {
                                                    mEventBus.postSticky(
                                                            new LatrapsAddedNewChildEvent());
                                                }
                                            } catch (IOException e) {
                                                Log.e(TAG, "Error", e);
                                            }
                                        } else {
                                            // Parents changed by checkParent are saved here, as
                                            // this path bypasses performStatusChange's cascade.
                                            try {
                                                Set<Task> parents = checkParent(pTask);
                                                if (!parents.isEmpty()) {
                                                    mDataSource.save(parents
                                                            .toArray(new Task[0]));
                                                }
                                            } catch (IOException e) {
                                                Log.e(TAG,
                                                        "Failed to check parent status",
                                                        e);
                                            }
                                        }
                                    }
                                });

                        // pResult always completes with true here, and the route selector event is
                        // posted for the parent.
                        writeParents.whenComplete(new BiConsumer<Void, Throwable>() {
                            @Override
                            public void accept(Void aVoid, Throwable throwable) {
                                pResult.complete(true);
                                mEventBus.post(
                                        new ShowTaskWithRouteSelectorEvent(pTask.localParentId));
                            }
                        });
                        // Completing childConfirmed starts the question stage built above.
                        childConfirmed.complete(true);
                        return childConfirmed;
                    }
                });
        return unitSaved;
    }

    /**
     * Wrapper turning a step that answers true or false into a chain stage that carries the step
     * index; a false result or a missing or finishing activity passes false on without running the
     * step.
     */
    private abstract class PassOnTrueFunction implements Function<ResultStep, CompletableFuture<ResultStep>> {
        @Override
        public CompletableFuture<ResultStep> apply(final ResultStep pResultStep) {
            // Steps below the saved index count as passed and advance the index without running.
            if(pResultStep.mStep < mStep) {
                return CompletableFuture.completedFuture(ResultStep.next(pResultStep, true));
            }
            // The shared counter follows the chain forward; dialog steps raise it once more
            // themselves.
            mStep = pResultStep.mStep;
            FragmentActivity activity = mActivity.get();
            // A finishing activity can't show dialogs, so the step fails instead of running.
            if(pResultStep.mResult && activity != null && !activity.isFinishing()) {
                CompletableFuture<Boolean> future = apply(activity);
                return future.thenApply(new Function<Boolean, ResultStep>() {
                    @Override
                    public ResultStep apply(Boolean pStatus) {
                        return ResultStep.next(pResultStep, pStatus);
                    }
                });
            } else {
                // False carries forward: each later step sees mResult false and takes this branch
                // again.
                return CompletableFuture.completedFuture(ResultStep.next(pResultStep, false));
            }
        }

        /**
         * The step's own work, given a live activity; the future it returns decides pass or stop.
         */
        public abstract CompletableFuture<Boolean> apply(FragmentActivity activity);
    }



    /**
     * Value passed between chain stages: mStep is the index of the stage that receives it and
     * mResult whether everything before it passed.
     */
    private static class ResultStep {
        private int mStep;
        private Boolean mResult;

        /**
         * Used only for the chain's seed.
         */
        private static ResultStep build(int step, Boolean result) {
            ResultStep stage = new ResultStep();
            stage.mStep = step;
            stage.mResult = result;
            return stage;
        }

        /**
         * Advances the index by one, so the k-th stage hands index k+1 to the next.
         */
        private static ResultStep next(ResultStep current, Boolean result) {
            ResultStep stage = new ResultStep();
            stage.mStep = current.mStep + 1;
            stage.mResult = result;
            return stage;
        }

        @Override
        public String toString() {
            return "ResultStep{" +
                    "mStep=" + mStep +
                    ", mResult=" + mResult +
                    '}';
        }
    }

    /**
     * Step 9: for KlasDeil tasks, the TASK_TYPE value and the new status choose which extra work
     * or attribute questions run.
     */
    private PassOnTrueFunction performKlasDeil(final Task pTask, final Integer pNewStatus) {
        return new PassOnTrueFunction() {
                @Override
                public CompletableFuture<Boolean> apply(FragmentActivity pActivity) {
                    if(!TaskType.isKlasDeil(pTask.getTypeId())) {
                        return CompletableFuture.completedFuture(true);
                    }
                    final CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
                    // The column value chooses the branch: "1" with a processing status, "2" with
                    // a finished status, "3" with either, or a problem status.
                    String state = mTableManager.getColumnValueByCode(pTask, "TASK_TYPE");
                    boolean isChippingStart = mStatusManager.isProcessing(pTask, pNewStatus) &&
                            state.equals("1");
                    boolean isChippingEnd = mStatusManager.isFinished(pTask, pNewStatus) &&
                            state.equals("2");
                    boolean isTransportationStart = mStatusManager.isProcessing(pTask, pNewStatus) &&
                            state.equals("3");
                    boolean isTransportationEnd = mStatusManager.isFinished(pTask, pNewStatus) &&
                            state.equals("3");
                    boolean isProblem = mStatusManager.isProblem(pTask, pNewStatus);
                    // The first branch creates a child task and, through it, a further child;
                    // result follows that creation.
                    if (isChippingStart) {
                        createKlasDeilChippingTask(pTask, pActivity, result);
                    } else if(isChippingEnd) {
                        // This branch needs a child task; the first child gets a target chosen
                        // before the task's attributes are queried.
                        final CompletableFuture<Boolean> targetQueried = new CompletableFuture<>();
                        List<Task> subTasks = mDataSource.getChildren(pTask.localId);
                        if(subTasks == null || subTasks.isEmpty()) {
                            Log.e(TAG, "No child task found for a chipping task.");
                            result.complete(false);
                        } else {
                            Task child = subTasks.get(0);
                            mDialogManager.queryTarget(child, mActivity.get(), targetQueried, R.string.kdl_transporter_choose_target);
                            targetQueried.whenComplete(new BiConsumer<Boolean, Throwable>() {
                                @Override
                                public void accept(Boolean targetChoosed, Throwable error) {
                                    // A chosen target leads to the attribute dialog, which
                                    // completes result; no target refuses the change.
                                    if (targetChoosed) {
                                        Set<String> attributeCodes = new HashSet<>(Arrays.asList("4198",
                                                "4201", "4200", "4207"));
                                        mDialogManager.queryAttributeValues(pActivity, pTask, attributeCodes, result, 4200);
                                    } else {
                                        result.complete(false);
                                    }
                                }
                            });
                        }


                    } else if(isTransportationStart) {
                        // The two attribute values are queried, then the route selector is shown
                        // for this task.
                        final CompletableFuture<Boolean> attributesQueried = new CompletableFuture<>();
                        Set<String> attributeCodes = new HashSet<>(Arrays.asList("4203", "4204"));
                        mDialogManager.queryAttributeValues(pActivity, pTask, attributeCodes, attributesQueried);
                        attributesQueried.whenComplete(new BiConsumer<Boolean, Throwable>() {
                            @Override
                            public void accept(Boolean accepted, Throwable error) {
                                if (error != null) {
                                    error.printStackTrace();
                                    Log.e(TAG, "Error", error);
                                    result.complete(false);
                                } else {
                                    // The step passes whatever value the attribute dialog gave;
                                    // only an exception refuses it.
                                    result.complete(true);
                                    mEventBus.post(new ShowTaskWithRouteSelectorEvent(pTask.localId));

                                }
                            }
                        });
                    } else if(isTransportationEnd) {
                        final CompletableFuture<Boolean> attributesQueried = new CompletableFuture<Boolean>();
                        Set<String> attributeCodes = new HashSet<>(Arrays.asList("4206", "4205"));
                        mDialogManager.queryAttributeValues(pActivity, pTask, attributeCodes, attributesQueried);
                        attributesQueried.whenComplete(new BiConsumer<Boolean, Throwable>() {
                            @Override
                            public void accept(Boolean aBoolean, Throwable error) {
                                if (error != null) {
                                    error.printStackTrace();
                                    Log.e(TAG, "Error", error);
                                    result.complete(false);
                                } else {
                                    // After the attributes, users with the given role on tasks
                                    // with TRANSPORTATION "1" must also add a picture, which
                                    // completes result.
                                    if (mUserRoles.isUser("KDL External Transporter") &&
                                            mTableManager.getColumnValueByCode(pTask, "TRANSPORTATION").equals(
                                                    "1")) {
                                        mDialogManager.askForPicture(pActivity, pTask, result);
                                    } else {
                                        result.complete(true);
                                    }
                                }
                            }
                        });
                    } else if(isProblem) {
                        // Problem statuses ask for two attribute values, and that dialog decides
                        // the result.
                        Set<String> attributeCodes = new HashSet<>(Arrays.asList("4208", "4209"));
                        mDialogManager.queryAttributeValues(pActivity, pTask, attributeCodes, result);
                    } else {
                        result.complete(true);
                    }
                    return result;
            }
        };
    }

    /**
     * Creates a child of the task assigned to the logged-in user with status 1 and TASK_TYPE "2",
     * then a transportation task under that child; pResult follows both.
     */
    public void createKlasDeilChippingTask(Task pTask, final FragmentActivity pActivity, final CompletableFuture<Boolean> pResult) {
        final String username = mUserManager.getLoggedInUser().getUsername();
        final eu.rallanor.user.User user;
        try {
            user = mUserDataSource.getByUsername(username);
        } catch (IOException e) {
            Log.e(TAG, "Could not get logged in user.", e);
            pResult.complete(false);
            return;
        }
        // The callback's parameter is the new child, not the task passed to this method.
        Callback<Task> callback = new Callback<Task>() {
            @Override
            public void onCallback(Task pTask) {
                pTask.setUsername(user.username);
                pTask.setUserId(user.id);
                // Values are saved before the task itself.
                pTask.setStatus(1);
                mTableManager.setColumnValueByColumnCode(pTask,
                        "TASK_TYPE", "2");
                mValuesDataSource.save(pTask.getValues(), true);
                try {
                    mDataSource.save(pTask);
                } catch (IOException e) {
                    Log.e(TAG, "Error saving task", e);
                }
                CompletableFuture<Boolean> result = new CompletableFuture<>();
                // The transportation task is created under the new child.
                createKlasDeilTransportationTask(pTask, pActivity, result);
                result.whenComplete(new BiConsumer<Boolean, Throwable>() {
                    @Override
                    public void accept(Boolean created, Throwable error) {
                        if(error != null) {
                            error.printStackTrace();
                            Log.e(TAG, "Error", error);
                            pResult.complete(false);
                        } else {
                            pResult.complete(true);
                        }
                    }
                });
            }
        };
        // A failure to start the child creation refuses at once; otherwise the callback completes
        // pResult.
        try {
            mDataSource.createChild(pTask, callback);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            pResult.complete(false);
        }
    }

    /**
     * Creates a child with status 0 and TASK_TYPE "3" assigned to a user picked in a dialog, then
     * runs a sync.
     */
    private void createKlasDeilTransportationTask(Task pTask, final FragmentActivity activity, final CompletableFuture<Boolean> pResult) {

        // A task that already has sub-tasks gets no second one and the call passes.
        if(pTask.getSubTaskCount() > 0) {
            pResult.complete(true);
            return;
        }
        // The dialog completes with the chosen username, or null when none was picked.
        final CompletableFuture<String> userQueried = new CompletableFuture<>();
        mDialogManager.queryUser(activity, userQueried, R.string.kdl_chipper_choose_transporter);
        userQueried.whenComplete(new BiConsumer<String, Throwable>() {
            @Override
            public void accept(String username, Throwable error) {
                if(error != null) {
                    error.printStackTrace();
                    Log.e(TAG, "Error", error);
                    pResult.complete(false);
                } else if(username == null) {
                    // When no user was chosen no transport task is made.
                    pResult.complete(false);
                    return;
                } else {
                    final eu.rallanor.user.User user;
                    try {
                        user = mUserDataSource.getByUsername(username);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        pResult.complete(false);
                        return;
                    }
                    // Runs when the data source has created the child; pResult completes only
                    // after the save and the sync request.
                    Callback<Task> callback = new Callback<Task>() {
                        @Override
                        public void onCallback(Task pTask) {
                            pTask.setUsername(user.username);
                            pTask.setUserId(user.id);
                            // The new child starts at status 0, unlike the one made in
                            // createKlasDeilChippingTask.
                            pTask.setStatus(0);
                            mTableManager.setColumnValueByColumnCode(pTask,
                                    "TASK_TYPE", "3");
                            mValuesDataSource.save(pTask.getValues(), true);
                            try {
                                mDataSource.save(pTask);
                            } catch (IOException e) {
                                Log.e(TAG, "Error saving task", e);
                            }
                            // A sync is started so the new task reaches the server.
                            mTaskSync.sync(false, true);
                            pResult.complete(true);
                        }
                    };
                    try {
                        mDataSource.createChild(pTask, callback);
                    } catch (IOException e) {
                        Log.e(TAG, "Error", e);
                        pResult.complete(false);
                    }
                }
            }
        });
    }

}

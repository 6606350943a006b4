/*
 * Applies one status change to a stored task and reports the outcome to the caller. Before
 * onCreate runs, extras are injected and the task is loaded from the data source. onCreate then
 * hands the task, target status and flags to the status manager and turns the future's outcome
 * into RESULT_OK (with taskId and status) or RESULT_CANCELED. Unless waitForResult is set, the
 * activity finishes when the future completes; otherwise it waits for request code 4200, which
 * either saves the parent task with status 4 or asks the manager for a new chipping task. A
 * finishing destroy may post a route-selector event.
 */
package eu.rallanor.task;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;

import de.greenrobot.event.EventBus;

import eu.rallanor.access.UserRoles;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.objects.tracking.events.TaskAutoStatusChanged;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.TaskStatusChangedEvent;
import eu.rallanor.utils.EventBusProxy;

import java.io.IOException;
import java.util.Arrays;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiConsumer;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.WindowFeature;

@EActivity
@WindowFeature(Window.FEATURE_NO_TITLE)
public class TaskStatusActivity extends FragmentActivity {

    private static final String TAG = "TaskStatusActivity";

    @Extra
    long taskId;
    @Extra
    int status;

    /**
     * This flag and the next three are passed straight to setStatus; the activity never reads them
     * itself.
     */
    @Extra
    boolean cascade = false;

    @Extra
    boolean dontAsk = false;

    @Extra
    boolean latrapsDontAddChild = false;

    @Extra
    boolean doNotify = false;

    /**
     * When true the activity stays open after the status future completes, so a later result on
     * request code 4200 can finish it.
     */
    @Extra
    boolean waitForResult = false;

    /**
     * Optional follow-up task passed through to setStatus; it arrives as a Parcelable extra.
     */
    @Extra
    Task nextTask = null;
    /**
     * When true, a successful status change also posts TaskAutoStatusChanged on the default
     * EventBus.
     */
    @Extra
    boolean notifyAutoStatusChange = false;

    @Bean
    TaskDataSource mTaskDataSource;
    @Bean
    TaskStatusManager mTaskStatusManager;
    @Bean
    UserRoles mUserRoles;
    @Bean
    TableManager mTableManager;
    @Bean
    EventBusProxy mEventBus;

    /**
     * Loaded in initialize from taskId; stays null if the lookup throws IOException, which
     * onDestroy checks for.
     */
    Task mTask;
    @AfterExtras
    void afterExtras(){
        initialize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the status manager's saved state before the status change below is started
        // again.
        if (savedInstanceState != null) {
            mTaskStatusManager.onRestoreInstanceState(savedInstanceState);
        }
        Log.v(TAG, "onCreate");

        // Runs on every create, including recreation after a configuration change, so the status
        // change is requested again each time.
        CompletableFuture<Boolean> future = mTaskStatusManager.setStatus(mTask, nextTask, status, doNotify, cascade, dontAsk, latrapsDontAddChild, null);
                
        future.whenComplete(new BiConsumer<Boolean, Throwable>() {
            @Override
            public void accept(Boolean result, Throwable exception) {
                // An exception or a false or null result cancels; only Boolean.TRUE returns
                // RESULT_OK, e.g. taskId 12 and status 3 come back as those two extras.
                if (exception != null) {
                    Log.e(TAG, "Error", exception);
                    setResult(RESULT_CANCELED);
                } else if (Boolean.TRUE.equals(result) ) {
                    if (notifyAutoStatusChange) {
                        EventBus.getDefault().post(new TaskAutoStatusChanged(mTask));
                    }
                    Intent intent = new Intent();
                    intent.putExtra("taskId", taskId);
                    intent.putExtra("status", status);
                    setResult(RESULT_OK, intent);
                } else {
                    setResult(RESULT_CANCELED);
                }
                // The result set above reaches the caller only once the activity finishes; with
                // waitForResult it stays open for request 4200 instead.
                if (!waitForResult) {
                    finish();
                }
            }
            
        });
              
    }
    
    /**
     * OPTIONS "1" finishes the parent task, "2" asks for a new chipping task, and any other value
     * loads the tasks but changes nothing and leaves the activity open.
     */
    @OnActivityResult(4200)
    void finishGeneralTaskOrStartNewChippingTask(Integer resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            Log.v(TAG, "Did not get activity result.");
            return;
        }

        final String options = data.getStringExtra("OPTIONS");
        // This id is used to load the chipping task; the general task is its parent, found by
        // parentId through getByTaskId.
        final long generalTaskId = data.getLongExtra("taskId", -1);
        
        boolean finishGeneral = options.equals("1");
        boolean createNewChipping = options.equals("2");

        Task generalTask = null;
        try {
            Task chippingTask = mTaskDataSource.getById((int)generalTaskId);
            generalTask = mTaskDataSource.getByTaskId(chippingTask.getParentId().intValue());
        } catch (IOException i) {
            Log.e(TAG, "Error getting parent task.", i);
            return;
        }

        // Sets status 4 on the parent and saves it; a failed save returns before
        // TaskStatusChangedEvent is posted.
        if (finishGeneral) {
            generalTask.setStatus(4);
            try {
                mTaskDataSource.save(generalTask);
                finish();
            } catch (Exception e) {
                Log.e(TAG, "Error saving parent task.", e);
                return;
            }
            EventBus.getDefault().post(new TaskStatusChangedEvent(generalTask));
        } else if (createNewChipping) {
            // The activity finishes once the manager completes this future, whatever its result or
            // error.
            final CompletableFuture<Boolean> future = new CompletableFuture<Boolean>();
            mTaskStatusManager.createKlasDeilChippingTask(generalTask, this, future);
            future.whenComplete(new BiConsumer<Boolean, Throwable>() {
                @Override
                public void accept(Boolean result, Throwable e) {
                    TaskStatusActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Manager state goes into the bundle that onCreate later hands back to
        // onRestoreInstanceState.
        mTaskStatusManager.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only on a real finish, not a recreation: for a KlasDeil user in one of the two KDL
        // transporter roles, with a task in status 1 or 3 whose TASK_TYPE column is "3", posts an
        // event to show that task with a route selector, keyed by its localId.
        if (isFinishing() && mTaskStatusManager.mUserManager.isKlasDeil()
                && mUserRoles.isUserAmong(Arrays.asList("KDL Transporter", "KDL External Transporter"))
                && mTask != null && (mTask.getStatus() == 1 || mTask.getStatus() == 3) &&
                "3".equals(mTableManager.getColumnValueByCode(mTask, "TASK_TYPE"))) {
            mEventBus.post(new ShowTaskWithRouteSelectorEvent(mTask.localId));
        }
    }

    private void initialize() {
        try {
            // Called from afterExtras, so taskId is already set; an IOException only prints the
            // stack trace and leaves mTask null.
            mTask = mTaskDataSource.getById(taskId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

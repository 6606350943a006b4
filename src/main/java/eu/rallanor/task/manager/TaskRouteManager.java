/*
 * Keeps a cursor over an ordered list of tasks built from a root task, so screens can step forward
 * and back through them. setTask stores the root, creates a one-count latch and starts loadTask,
 * which reloads the root, builds the list (the root's ordered children, or the root alone), places
 * the cursor and then releases the latch. The navigation methods wait on that latch first, so they
 * never read a list that is still being built. Tasks handed out by getCurrentTask, get, getNext
 * and getPrev get a number from the user's number template, or their order index when the template
 * gives no integer. save and load copy the root, index and list to and from a Bundle.
 */
package eu.rallanor.task.manager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.chunk.TaskTemplater;
import eu.rallanor.data.Settings;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class TaskRouteManager {

    private static final String TAG = "TaskRouteManager";

    @RootContext
    Context mContext;

    @Bean
    TaskDataSource mDataSource;

    @Bean
    TaskTemplater mTaskTemplater;

    @Bean
    UserManager mUserManager;

    @Bean
    UserSettingsManager mUserSettingsManager;

    Settings mCurrentUserSettings;

    @Bean
    StatusGroupManager mManager;

    private Task mRootTask;
    private List<Task> mTaskList;
    /**
     * -1 means no position; reset restores it, and loadTask sets it once a non-empty list exists.
     */
    private int mCurrentIndex = -1;
    /**
     * The keys carry the class name as a prefix so they do not clash with other entries in the
     * same Bundle.
     */
    private static final String ROOT_TASK_KEY = TaskRouteManager.class.getName() + "_ROOT_TASK";
    private static final String CURRENT_INDEX_KEY = TaskRouteManager.class.getName() + "_CURRENT_INDEX";
    private static final String TASK_LIST_KEY = TaskRouteManager.class.getName() + "_TASK_LIST";
    /**
     * Null until the first setTask, so await returns at once before any load has started.
     */
    private CountDownLatch mLatch;

    @AfterInject
    void init() {
        // Read once after injection; setTaskNumber reads the number template from these settings
        // on each call.
        mCurrentUserSettings = mUserSettingsManager.getCurrentUserSettings();
    }

    @Background
    void loadTask() {
        try {
            try {
                // Reloads the root by its localId so the list reflects stored data; any failure
                // clears the root, which leads to an empty list below.
                mRootTask = mDataSource.getById(mRootTask.localId);
            } catch ( Exception e ) {
                mRootTask = null;
                Log.e(TAG, "Error", e);
            }
            if (mRootTask == null) {
                mTaskList = Collections.emptyList();
                return;
            }
            // Children are used only when the root has some and the user is not isKlasDeil;
            // otherwise the route is the root task alone.
            if ((mDataSource.getChildrenCount(mRootTask.localId) > 0) && !mUserManager.isKlasDeil()) {
                mTaskList = mDataSource.getChildrenOrdered(mRootTask.localId);
            } else {
                mTaskList = Lists.newArrayList(mRootTask);
            }
            if (mTaskList == null || mTaskList.isEmpty()) {
                return;
            }
            // First pass: stop at the first task being processed. If none is, the size check stops
            // the cursor on the last task with passed unset, so the second pass runs.
            mCurrentIndex = 0;
            boolean passed = false;
            for (Task t : mTaskList) {
                if (mManager.isProcessing(t)) {
                    passed = true;
                    break;
                } else {
                    if (mCurrentIndex >= mTaskList.size() - 1) {
					    passed = false;
                        break;
                    }
                    ++mCurrentIndex;
                }
            }
            // Example with statuses [finished, finished, new] and none processing: the first pass
            // ends with passed false, and this pass steps 0 to 1 to 2 and stops on the first
            // unfinished task at 2. If all three are finished, the size bound also stops it at 2.
            if (!passed) {
                mCurrentIndex = 0;
                for (Task t : mTaskList) {
                    if (mManager.isFinished(t) && mCurrentIndex < mTaskList.size() - 1) {
                        ++mCurrentIndex;
                    } else {
                        break;
                    }
                }
            }
        } finally {
            // Counted down in finally, so waiters are released after early returns and after
            // exceptions too.
            mLatch.countDown();
        }
    }

    @UiThread
    void showError(String message) {
        // A null or empty message shows no dialog.
        if (!Strings.isNullOrEmpty(message)) {
            DialogUtils.showErrorDialog(mContext, message);
        }
    }

    /**
     * Blocks the calling thread until the running loadTask counts down; an interrupt is swallowed
     * and the caller carries on with whatever state is present.
     */
    private void await() {
        if (mLatch != null) {
            try {
                mLatch.await();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Index equal to size is tolerated (moveToNext can step one past the end) and clamped back to
     * the last task; a list of size 0 gives null.
     */
    public Task getCurrentTask() {
        await();
        // An index above size, or the -1 of an unloaded route, gives null.
        if (mTaskList == null || mTaskList.isEmpty() || mCurrentIndex < 0 || mCurrentIndex > mTaskList.size()) {
            return null;
        }
        try {
            // Example: size 3 and index 3 after moveToNext from the last task; the index drops
            // back to 2, so the last task is returned again.
            if (mCurrentIndex == mTaskList.size() && mTaskList.size() > 0) {
                --mCurrentIndex;
            }
            // Rereads the task from the data source instead of returning the list entry; an
            // IOException gives null.
            Task task = mDataSource.getById(mTaskList.get(mCurrentIndex).localId);
            setTaskNumber( task );
            return task;
        } catch ( IOException e ) {
        }
        return null;
    }

    private void setTaskNumber(Task task) {
        if (task == null) {
            return;
        }
        String template = mCurrentUserSettings.userSettings.taskSettings.mapNumberTemplate;
        // The template result must parse as an integer: a result of "12" gives 12, while any
        // result that does not parse falls back to the order index.
        String number = mTaskTemplater.getFromTemplate( task, template );
        try {
            task.setNumber( Integer.valueOf( number ) );
        } catch ( Exception e ) {
            task.setNumber( task.getOrderIndex() );
        }
    }

    public void setCurrentTask(Task task) {
        await();
        if (mTaskList == null) {
            return;
        }
        // indexOf relies on Task.equals; a task not in the list becomes the new root and starts a
        // fresh load.
        int idx = mTaskList.indexOf(task);
        if (idx >= 0) {
            mCurrentIndex = idx;
        } else {
            setTask( task );
        }
    }

    public Task getNext() {
        return get( 1 );
    }

    /**
     * Returns the list entry itself, not a reread copy. Example: index 2 with relPosition 1 reads
     * entry 3, or gives null when the list has 3 or fewer entries.
     */
    public Task get( int relPosition ) {
        await();
        if (mTaskList == null || mCurrentIndex + relPosition < 0 || mCurrentIndex + relPosition >= mTaskList.size())
            return null;
        Task newTask = mTaskList.get(mCurrentIndex + relPosition);
        setTaskNumber( newTask );
        return newTask;
    }

    public Task moveToNext() {
        await();
        // From the last index the cursor moves to size, which getCurrentTask clamps back; only an
        // index already at size gives null here.
        if (mTaskList == null || mCurrentIndex >= mTaskList.size()) {
            return null;
        }
        ++mCurrentIndex;
        return getCurrentTask();
    }

    public Task getPrev() {
        await();
        // Looks at the previous entry without moving the cursor; any exception during the reread
        // gives null.
        if (mTaskList == null || mCurrentIndex - 1 < 0) {
            return null;
        }
        try {
            Task task = mDataSource.getById(mTaskList.get(mCurrentIndex - 1).localId);
            setTaskNumber( task );
            return task;
        } catch ( Exception e ) {
        }
        return null;
    }

    public Task moveToPrev() {
        await();
        // At index 0 or -1 nothing moves and null is returned.
        if (mTaskList == null || mCurrentIndex <= 0) {
            return null;
        }
        --mCurrentIndex;
        return getCurrentTask();
    }

    /**
     * Leaves mLatch as it is, so a later await still finds it counted down.
     */
    public void reset() {
        mRootTask = null;
        mCurrentIndex = -1;
        mTaskList = null;
    }

    public Task getTask() {
        return mRootTask;
    }

    public void setTask( Task task ) {
        // Waits for any previous load first, so two loads never write the list at once; the root
        // must be set before loadTask, which reads its localId.
        await();
        mRootTask = task;
        if ( mRootTask == null ) {
            reset();
        } else {
            mLatch = new CountDownLatch(1);
            loadTask();
        }
    }

    /**
     * Calls equals on the argument, so a null task throws NullPointerException.
     */
    public boolean hasSetRootTask( Task task ) {
        return task.equals( mRootTask );
    }

    public void save( Bundle outState ) {
        outState.putParcelable(ROOT_TASK_KEY, mRootTask);
        outState.putInt(CURRENT_INDEX_KEY, mCurrentIndex);
        // A null list is saved as an empty list, and a new list is put in the Bundle either way.
        List<Task> tl = mTaskList;
        if (tl == null) {
            tl = Lists.newArrayList();
        }
        outState.putParcelableArrayList(TASK_LIST_KEY, Lists.newArrayList(tl));
    }

    /**
     * Restores state directly without a latch or a reload; a missing index key reads as 0 and a
     * missing list key as null.
     */
    public void load( Bundle inState ) {
        mRootTask = inState.getParcelable(ROOT_TASK_KEY);
        mCurrentIndex = inState.getInt(CURRENT_INDEX_KEY);
        mTaskList = inState.getParcelableArrayList(TASK_LIST_KEY);
    }
}

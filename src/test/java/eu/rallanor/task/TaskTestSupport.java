package eu.rallanor.task;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.task.fragments.TaskListFragment;
import eu.rallanor.task.statusgroup.sync.StatusGroupSyncAdapter;
import eu.rallanor.task.sync.TaskSyncAdapter;
import eu.rallanor.task.type.sync.TaskTypeSyncAdapter;
import eu.rallanor.task.unit.sync.TaskUnitSyncAdapter;
import eu.rallanor.task.user.sync.TaskUserSyncAdapter;
import eu.rallanor.user.settings.sync.UserSettingsSyncAdapter;

/**
 * Logs in and brings the stand-in's tasks into the database through the app's sync adapters, as
 * the syncs requested at login would.
 */
public abstract class TaskTestSupport extends AppTestSupport {

    protected Account mAccount;

    protected void loginAndSync() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        AccountManager_.getInstance_(app).addAccount();
        mAccount = AccountManager_.getInstance_(app).getAccounts().get(0);
        new UserSettingsSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.settings", null, new SyncResult());
        new StatusGroupSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        new TaskTypeSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.taskType", null, new SyncResult());
        new TaskUnitSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.taskUnit", null, new SyncResult());
        new TaskUserSyncAdapter(app, true).onPerformSync(mAccount, new Bundle(), "eu.rallanor.taskUser", null, new SyncResult());
        syncTasks(true);
    }

    /** One task sync as pull-to-refresh (force) or a save (upload) asks for it. */
    protected void syncTasks(boolean force) {
        Bundle extras = new Bundle();
        extras.putBoolean(TaskSyncAdapter.SYNC_FORCE, force);
        extras.putString(TaskSyncAdapter.SYNC_TASK_LIST, "-1");
        new TaskSyncAdapter(app, true).onPerformSync(mAccount, extras, "eu.rallanor.task", null, new SyncResult());
    }

    /** Lets background work answer and runs main-thread posts, delayed ones included. */
    protected static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * Taps the status of a task list row and picks one of the statuses it offers (0 is the task's
     * own, then the statuses its group allows next).
     */
    protected static void chooseRowStatus(TaskActivity_ activity, int row, int choice) throws InterruptedException {
        TaskListFragment list = (TaskListFragment) activity.getVisibleFragment();
        list.getListView().getChildAt(row).findViewById(R.id.status).performClick();
        idle(1);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        idle(2);
    }
}

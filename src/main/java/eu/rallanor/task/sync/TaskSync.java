/*
 * Builds a platform sync request for the "eu.rallanor.task" authority from an upload flag, an
 * action, a force flag, task ids and a click-lock string, packing them into a Bundle of extras.
 * The shorter overloads fill in defaults and funnel into the five-argument sync. The OVERFLOW and
 * BROKEN actions are stored in preferences and sent with an empty action. The request always
 * targets the first account from AccountManager_ and is dropped when there is none.
 */
package eu.rallanor.task.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Joiner;

import eu.rallanor.MapPostPref_;
import eu.rallanor.accounts.AccountManager_;

import java.util.Collections;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Builds sync requests for the "eu.rallanor.task" authority and hands them to the platform, which
 * later delivers the extras to TaskSyncAdapter.onPerformSync.
 */
@EBean
public class TaskSync
{
    private static final String TAG = "TaskSync";

    @Pref
    MapPostPref_ mPref;

    @RootContext
    Context mContext;

    /**
     * Extras are written with the same keys TaskSyncAdapter.onPerformSync reads back, so the key
     * constants and value formats on both sides must stay in step.
     */
    public void sync(boolean upload, String action, boolean force, Iterable<Integer> taskList, String recalcClickLock)
    {
        Log.v("SYNCTEST", "doing sync impl");
        Bundle settings = new Bundle();
        // The platform force and expedited flags are set on every request, while the caller's
        // force value only travels in the adapter's own SYNC_FORCE extra.
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settings.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, upload);
        settings.putBoolean(TaskSyncAdapter.SYNC_FORCE, force);
        settings.putString(TaskSyncAdapter.SYNC_ACTION, action);
        // Ids are flattened into one comma-joined string, for example [3, 7] becomes "3,7" and an
        // empty list becomes "", which the adapter reads back as no ids; Guava's Joiner throws on
        // a null element.
        settings.putString(TaskSyncAdapter.SYNC_TASK_LIST, Joiner.on(',').join(taskList));
        // A null lock is stored as "", so the extra is always a non-null string.
        settings.putString(TaskSyncAdapter.RECALC_CLICK_LOCK, recalcClickLock != null ? recalcClickLock : "");
        Log.v(TAG, "Task sync request");
        // Always syncs the first account; with no account the request is skipped.
        if (AccountManager_.getInstance_(mContext).getAccounts().isEmpty())
        {
            Log.v(TAG, "No account, task sync skipped");
            return;
        }
        ContentResolver.requestSync(AccountManager_.getInstance_(mContext).getAccounts().get(0), "eu.rallanor.task", settings);
    }

    /**
     * The switch on a String throws NullPointerException for a null action, so callers of this
     * overload must pass one.
     */
    public void sync(String action, Iterable<Integer> taskList, String recalcClickLock)
    {
        switch (action)
        {
            case TaskSyncAdapter.ACTION_OVERFLOW:
            case TaskSyncAdapter.ACTION_BROKEN:
                // For these two actions the action name goes into the syncAction preference
                // instead of the request, and the request carries an empty action.
                mPref.edit().syncAction().put(action).apply();
                sync(false, "", false, taskList, recalcClickLock);
                break;

            default:
                sync(false, action, false, taskList, recalcClickLock);
        }

    }

    public void sync(boolean upload, boolean force)
    {
        // Sends a null action and the single id -1, which reaches the adapter as the task list
        // [-1] rather than an empty list.
        sync(upload, null, force, Collections.singletonList(-1), "");
    }

    public void sync(boolean upload)
    {
        sync(upload, null, false, Collections.singletonList(-1), "");
    }


}

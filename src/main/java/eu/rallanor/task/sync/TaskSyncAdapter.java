/*
 * Runs on the platform's sync thread and turns the extras that TaskSync packed into typed
 * arguments. It reads the upload, action, force, task-list and click-lock values and splits the
 * comma-joined ids back into integers. It then hands everything, with the account and SyncResult,
 * to a TaskSynchronizer obtained once per adapter. stop is forwarded to the same synchronizer.
 */
package eu.rallanor.task.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.rallanor.utils.Functions;

import java.util.List;

public class TaskSyncAdapter extends AbstractThreadedSyncAdapter
{
    /**
     * Action values that callers put under SYNC_ACTION; TaskSync treats OVERFLOW and BROKEN
     * specially.
     */
    public static final String ACTION_CREATE = "CREATE";
    public static final String ACTION_DELETE = "DELETE";
    public static final String ACTION_BROKEN = "BROKEN";
    public static final String ACTION_UPDATE = "UPDATE";
    public static final String ACTION_OVERFLOW = "OVERFLOW";

    /**
     * Extra keys shared with TaskSync, which writes values under them that onPerformSync reads.
     */
    public static final String SYNC_ACTION = "ACTION";
    public static final String SYNC_TASK_LIST = "TASK_LIST";
    public static final String SYNC_FORCE = "FORCE";
    public static final String RECALC_CLICK_LOCK = "RECALC_CLICK_LOCK";

    private final TaskSynchronizer mSynchronizer;

    public TaskSyncAdapter(Context context, boolean autoInitialize)
    {
        super(context, autoInitialize);
        // One synchronizer is created with the adapter and reused for every sync it performs.
        mSynchronizer = TaskSynchronizer_.getInstance_(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult)
    {
        boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);
        // May be null when the request was built with no action, as the TaskSync overloads taking
        // only flags do.
        String action = extras.getString(SYNC_ACTION);
        String taskListValue = extras.getString(SYNC_TASK_LIST);
        boolean force = extras.getBoolean(SYNC_FORCE, false);
        String recalcClickLock = extras.getString(RECALC_CLICK_LOCK);
        // A missing or empty string leaves the list empty; otherwise each comma-separated piece is
        // converted with Functions.TO_INTEGER, for example "3,7" giving [3, 7].
        List<Integer> taskList = Lists.newArrayList();
        if (!Strings.isNullOrEmpty(taskListValue))
        {
            Iterables.addAll(taskList, Iterables.transform(Splitter.on(',').split(taskListValue), Functions.TO_INTEGER));
        }


        mSynchronizer.sync(account, upload, action, taskList, force, syncResult, recalcClickLock);
    }

    /**
     * Stops the synchronizer and has no effect on the platform's scheduling of further syncs.
     */
    public void stop()
    {
        mSynchronizer.stop();
    }
}

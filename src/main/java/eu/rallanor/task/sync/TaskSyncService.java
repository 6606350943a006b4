/*
 * Supplies the platform with a TaskSyncAdapter built on the application context and keeps a
 * reference to it. When the service is stopped through stopService, it first tells that adapter to
 * stop its synchronizer.
 */
package eu.rallanor.task.sync;

import android.content.Intent;

import eu.rallanor.sync.AbstractSyncService;

public class TaskSyncService extends AbstractSyncService<TaskSyncAdapter>
{
    private TaskSyncAdapter mSyncAdapter;

    @Override
    protected Class<TaskSyncAdapter> getSyncAdapterClass()
    {
        return TaskSyncAdapter.class;
    }

    @Override
    protected TaskSyncAdapter createSyncAdapter()
    {
        // The adapter is kept in a field so stopService can reach it later.
        mSyncAdapter = new TaskSyncAdapter(getApplicationContext(), true);
        return mSyncAdapter;
    }

    @Override
    public boolean stopService(Intent name)
    {
        // The synchronizer is stopped before the base class stops the service.
        mSyncAdapter.stop();
        return super.stopService(name);
    }
}

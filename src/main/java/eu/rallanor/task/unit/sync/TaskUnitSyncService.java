/*
 * Gives the platform's sync framework a TaskUnitSyncAdapter built on the application context with
 * auto-initialisation on.
 */
package eu.rallanor.task.unit.sync;

import eu.rallanor.sync.AbstractSyncService;

public class TaskUnitSyncService extends AbstractSyncService<TaskUnitSyncAdapter> {

    @Override
    protected Class<TaskUnitSyncAdapter> getSyncAdapterClass() {
        return TaskUnitSyncAdapter.class;
    }

    @Override
    protected TaskUnitSyncAdapter createSyncAdapter() {
        return new TaskUnitSyncAdapter(getApplicationContext(), true);
    }

}

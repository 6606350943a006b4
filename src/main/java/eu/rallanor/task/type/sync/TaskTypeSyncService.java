/*
 * Supplies the base sync service with the task type sync adapter class. It creates the adapter
 * with the application context and auto-initialize turned on.
 */
package eu.rallanor.task.type.sync;

import eu.rallanor.sync.AbstractSyncService;

public class TaskTypeSyncService extends AbstractSyncService<TaskTypeSyncAdapter> {

	@Override
	protected Class<TaskTypeSyncAdapter> getSyncAdapterClass() {
		return TaskTypeSyncAdapter.class;
	}

	@Override
	protected TaskTypeSyncAdapter createSyncAdapter() {
		return new TaskTypeSyncAdapter(getApplicationContext(), true);
	}

}

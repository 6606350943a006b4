/*
 * An Android service that hosts the task-user sync adapter, creating it with the application
 * context and auto-initialize on for the shared base class.
 */
package eu.rallanor.task.user.sync;

import eu.rallanor.sync.AbstractSyncService;

public class TaskUserSyncService extends AbstractSyncService<TaskUserSyncAdapter> {

	@Override
	protected TaskUserSyncAdapter createSyncAdapter() {
		return new TaskUserSyncAdapter(getApplicationContext(), true);
	}

	@Override
	protected Class<TaskUserSyncAdapter> getSyncAdapterClass() {
		return TaskUserSyncAdapter.class;
	}

}

/*
 * Wraps one task reference, assigned in the constructor and handed back unchanged by its getter.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

public class TaskStatusChangedEvent {

	private final Task mTask;

    public TaskStatusChangedEvent(final Task task) {
        this.mTask = task;
    }

    public Task getTask() {
        return mTask;
    }
}

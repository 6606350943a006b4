/*
 * Wraps a single task, set once in the constructor and returned unchanged by the getter.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

public class TaskClickedEvent {

	private final Task mTask;

    public TaskClickedEvent(final Task task) {
        this.mTask = task;
    }

    public Task getTask() {
        return mTask;
    }
}

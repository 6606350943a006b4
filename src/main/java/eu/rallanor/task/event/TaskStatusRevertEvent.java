/*
 * Keeps one final task reference for receivers and does no other work.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

public class TaskStatusRevertEvent {

	private final Task mTask;

    public TaskStatusRevertEvent(final Task task) {
        this.mTask = task;
    }

    public Task getTask() {
        return mTask;
    }

}

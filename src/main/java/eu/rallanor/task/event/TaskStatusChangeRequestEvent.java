/*
 * Bundles a task, a requested status code and a flag, all public and final. The two-argument
 * constructor sets the flag to false.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

/**
 * EventBus event when user asks to change the task status
 *
 */
public class TaskStatusChangeRequestEvent {
	public final Task task;
	public final int newStatus;
	public final boolean dontAsk;

    public TaskStatusChangeRequestEvent(final Task task, final int newStatus) {
        this.task = task;
        this.newStatus = newStatus;
        this.dontAsk = false;
    }

    public TaskStatusChangeRequestEvent(final Task task, final int newStatus, final boolean dontAsk) {
        this.task = task;
        this.newStatus = newStatus;
        this.dontAsk = dontAsk;
    }

    @Override
    public String toString() {
        // The text shows the task and the status but leaves out dontAsk, so two events that differ
        // only in that flag print the same.
        return "TaskStatusChangeRequestEvent [task=" + task + ", newStatus=" + newStatus + "]";
    }

}

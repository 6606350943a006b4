/*
 * Event that wraps a single Task, set once in the constructor and exposed read-only.
 */
package eu.rallanor.objects.tracking.events;

import eu.rallanor.task.data.Task;

public class TaskStoppedEvent {

    private final Task mTask;

    public TaskStoppedEvent(Task mTask) {
        this.mTask = mTask;
    }

    public Task getTask() {
        return mTask;
    }
}

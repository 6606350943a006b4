/*
 * Event that carries one Task, fixed at construction, to event bus subscribers.
 */
package eu.rallanor.objects.tracking.events;

import eu.rallanor.task.data.Task;

public class TaskAutoStatusChanged {

    public TaskAutoStatusChanged(Task mTask) {
        this.mTask = mTask;
    }

    private final Task mTask;

    public Task getTask() {
        return mTask;
    }
}

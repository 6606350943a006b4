/*
 * Holds the task list reference passed to the constructor and hands that same list back through
 * its getter.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.List;

public class NotifyTaskUpdatedEvent {

    private final List<Task> mTasks;

    public NotifyTaskUpdatedEvent(final List<Task> tasks) {
        this.mTasks = tasks;
    }

    public List<Task> getTasks() {
        return mTasks;
    }

}

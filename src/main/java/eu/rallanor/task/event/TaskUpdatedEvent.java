/*
 * Carries a task list given at construction; the getter returns that same list, not a copy.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.List;

public class TaskUpdatedEvent {

    private final List<Task> mTasks;

    public TaskUpdatedEvent(List<Task> mTasks) {
        this.mTasks = mTasks;
    }

    public List<Task> getTasks() {
        return mTasks;
    }

}

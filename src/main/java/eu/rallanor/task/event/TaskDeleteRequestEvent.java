/*
 * Carries a task list plus a confirmation flag. The flag stays false unless the two-argument
 * constructor sets it or a receiver writes the public field.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.List;

public class TaskDeleteRequestEvent {
    public boolean askForConfirm = false;
    private final List<Task> tasks;

    public TaskDeleteRequestEvent(final List<Task> tasks) {
        this.tasks = tasks;
    }

    public TaskDeleteRequestEvent(final List<Task> tasks, final boolean askForConfirm) {
        this.tasks = tasks;
        this.askForConfirm = askForConfirm;
    }

    public List<Task> getTasks() {
        return tasks;
    }
}

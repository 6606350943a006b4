/*
 * Holds a task list reference fixed at construction and returns it unchanged through its getter.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.List;

public class TaskCreatedEvent {

	private final List<Task> mTasks;

	public TaskCreatedEvent(List<Task> tasks) {
		mTasks = tasks;
	}

	public List<Task> getTasks() {
		return mTasks;
	}
}

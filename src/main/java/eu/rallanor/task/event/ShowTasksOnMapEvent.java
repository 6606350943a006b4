/*
 * Holds a set of task objects, fixed at construction, and returns that same set reference to
 * receivers.
 */
package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.Set;

public class ShowTasksOnMapEvent {

	private final Set<Task> mTasks;

	public ShowTasksOnMapEvent(Set<Task> tasks) {
		mTasks = tasks;
	}

	public Set<Task> getTasks() {
		return mTasks;
	}
	
}

/*
 * Wraps a set of task ids in a public, non-final field that receivers read or replace directly.
 */
package eu.rallanor.task.event;

import java.util.Set;

public class ShowTasksEvent {

	public Set<Long> tasks;

	public ShowTasksEvent(Set<Long> tasks) {
		this.tasks = tasks;
	}
	
}

package eu.rallanor.task.adapters;

import eu.rallanor.task.data.Task;

/**
 * Adapter used for displaying a single task in {@link TaskListAdapter}. 
 *
 */
public class TaskAdapter {

	/**
	 * Task to display
	 */
	public final Task mTask;

	/**
	 * Constructs item without task set. Displayed as a thin separator line.
	 */
	public TaskAdapter() {
		// A null task marks this entry as a separator; adapters must check mTask before use.
		mTask = null;
	}

	/**
	 * Constructs item with {@code Task} to display
	 * @param task - task to display
	 */
	public TaskAdapter(Task task) {
		mTask = task;
	}	
}

/*
 * Keeps the int varargs array as passed, so callers may give zero, one or many ids.
 */
package eu.rallanor.task.event;

public class TaskDeletedEvent {

	private final int[] mTaskId;

	public TaskDeletedEvent(int... taskId) {
		mTaskId = taskId;
	}

	public int[] getTaskId() {
		return mTaskId;
	}

}

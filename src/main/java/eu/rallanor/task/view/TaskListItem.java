package eu.rallanor.task.view;

import android.view.View;

import eu.rallanor.task.data.Task;

/**
 * One row of the task list.
 */
public interface TaskListItem {

	/**
	 * Told when the user checks or unchecks the task of a row.
	 */
	public interface TaskSelectionChangeListener {
		void taskChecked(Task task, boolean checked);
	}

	/**
	 * Shows the task; activeTask marks the task currently in progress.
	 */
	void bind(Task task, boolean activeTask);

	void addTaskSelectionChangeListener(TaskSelectionChangeListener taskSelectionChangeListener);

	void removeTaskValueChangeListener(TaskSelectionChangeListener taskSelectionChangeListener);

	/**
	 * The view of the row.
	 */
	View getView();
}

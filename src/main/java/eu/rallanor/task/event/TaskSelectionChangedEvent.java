package eu.rallanor.task.event;

import eu.rallanor.task.data.Task;

import java.util.Set;

/**
 * EventBus event that task selection has changed
 *
 */
public class TaskSelectionChangedEvent {	
	
	public final Set<Task> selectedTasks;

	/**
	 * Constructor with set of task that are currently selected
	 * 
	 * @param selectedTasks
	 */
    public TaskSelectionChangedEvent(final Set<Task> selectedTasks) {
        // The set is stored as passed, so later changes to it are visible through this event.
        this.selectedTasks = selectedTasks;
    }

}

package eu.rallanor.task.event;

/**
 * EventBus event for filtering tasks list by object
 *
 */
public class TaskFilterByObjectEvent {
	/**
	 * Has no fields; only its type carries meaning.
	 */
	public TaskFilterByObjectEvent() {
		
	}
}

package eu.rallanor.task.event;

/**
 * EventBus event for resetting object tasks filter
 *
 */
public class TaskFilterByObjectResetEvent {
	/**
	 * Has no fields; only its type carries meaning.
	 */
	public TaskFilterByObjectResetEvent() {
		
	}
}

package eu.rallanor.events;

/**
 * Task synchronization has finished or started
 * 
 */
public class TaskSynchronizationEvent {
	/**
	 * The constructor with no arguments sets complete to false; the boxed value may be null.
	 */
	public final Boolean complete;

	public TaskSynchronizationEvent() {
		complete = Boolean.FALSE;
	}

	public TaskSynchronizationEvent(Boolean _complete) {
		complete = _complete;
	}
}

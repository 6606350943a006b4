package eu.rallanor.task.event;

/**
 * Carries only the result of a validation.
 */
public class TaskValidationEvent {

	/**
	 * Whether the task is valid after a validation
	 */
	private boolean m_valid;

	/**
	 * Returns whether the task is valid after a validation
	 */
	public boolean isValid() {
		return m_valid;
	}

	public TaskValidationEvent(boolean valid) {
		m_valid = valid;
	}

}

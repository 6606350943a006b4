/*
 * Carries a single integer access value, set once in the constructor and read back unchanged.
 */
package eu.rallanor.task.event;

public class TaskAccessRightsEvent {
	
	private final int access;

    public TaskAccessRightsEvent(final int access) {
        this.access = access;
    }

    public int getAccess() {
        return access;
    }
}

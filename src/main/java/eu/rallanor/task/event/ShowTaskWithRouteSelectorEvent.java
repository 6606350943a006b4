/*
 * Pairs a task id with a zoom flag. The one-argument constructor sets the flag to true, so only
 * the two-argument form can turn zooming off.
 */
package eu.rallanor.task.event;

public class ShowTaskWithRouteSelectorEvent {
	private final Long mTaskId;
	private final boolean mForceZoom;

    public ShowTaskWithRouteSelectorEvent(final Long taskId) {
        this.mTaskId = taskId;
        this.mForceZoom = true;
    }

    public ShowTaskWithRouteSelectorEvent(final Long taskId, final boolean forceZoom) {
        this.mTaskId = taskId;
        this.mForceZoom = forceZoom;
    }

    public boolean isForceZoom() {
        return mForceZoom;
    }

    public Long getTaskId() {
        return mTaskId;
    }
}

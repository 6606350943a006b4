/*
 * Describes an add request through two public fields. Each constructor sets at most one of the
 * target object or the parent task, and the other stays null; the no-argument form leaves both
 * null.
 */
package eu.rallanor.task.event;

import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.data.Task;

public class TaskAddEvent {

    public MapObject target = null;

    public Task parentTask = null;

    public TaskAddEvent() {}

    public TaskAddEvent(final MapObject target) {
        this.target = target;
    }

    public TaskAddEvent(final Task parentTask) {
        this.parentTask = parentTask;
    }
}

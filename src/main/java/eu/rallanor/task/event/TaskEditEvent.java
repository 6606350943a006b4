/*
 * Has no fields, so receivers can react only to its type being posted.
 */
package eu.rallanor.task.event;

public class TaskEditEvent {

    public TaskEditEvent() {}
}

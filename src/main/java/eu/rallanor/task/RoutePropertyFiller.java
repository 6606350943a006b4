/*
 * Behaves the same as ObjectPropertyFiller except for the line colour, which it passes through
 * without a default.
 */
package eu.rallanor.task;

import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;

public class RoutePropertyFiller extends ObjectPropertyFiller {
    public RoutePropertyFiller(Task task, TaskObject taskObject, StatusGroupManager statusGroupManager, TaskTemplateGenerator taskTemplateGenerator) {
        super(task, taskObject, statusGroupManager, taskTemplateGenerator);
    }

    /**
     * Returns lineColorHex exactly as stored, so the result may be null or empty, whereas the
     * parent substitutes "FF0000".
     */
    @Override
    public String getLineColor() {
        return getTaskObject().lineColorHex;
    }
}

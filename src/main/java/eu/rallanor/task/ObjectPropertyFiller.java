/*
 * Pairs a task with its task object and supplies the values used to draw it. Missing style values
 * fall back to defaults: red colours, full opacity and a width of 5. Name, status, outer colour
 * and icon are taken from the template generator and the status group manager.
 */
package eu.rallanor.task;

import com.google.common.base.Strings;

import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;

public class ObjectPropertyFiller {

    private Task mTask;
    private TaskObject mTaskObject;
    private StatusGroupManager mStatusGroupManager;
    private TaskTemplateGenerator mTaskTemplateGenerator;

    public ObjectPropertyFiller(Task task, TaskObject taskObject, StatusGroupManager statusGroupManager, TaskTemplateGenerator taskTemplateGenerator) {
        mTask = task;
        mTaskObject = taskObject;
        mStatusGroupManager = statusGroupManager;
        mTaskTemplateGenerator = taskTemplateGenerator;
    }

    public Task getTask() {
        return mTask;
    }

    public TaskObject getTaskObject() {
        return mTaskObject;
    }

    public String getFillColor() {
        // A null or empty hex string gives "FF0000".
        return (Strings.isNullOrEmpty(mTaskObject.fillColorHex)) ? "FF0000" : mTaskObject.fillColorHex;
    }

    public Float getFillOpacity() {
        // Only null falls back to 1.0; a stored 0 is kept, unlike the line opacity below.
        return (mTaskObject.fillOpacity == null) ? 1.0f : mTaskObject.fillOpacity.floatValue();
    }


    public String getLineColor() {
        return (Strings.isNullOrEmpty(mTaskObject.lineColorHex)) ? "FF0000" : mTaskObject.lineColorHex;
    }

    public Float getLineOpacity() {
        // Null or 0 both give 1.0, so a fully transparent line cannot be shown; for example 0.4
        // stays 0.4.
        return (mTaskObject.lineOpacity == null || mTaskObject.lineOpacity.floatValue() == 0.0) ? 1.0f : mTaskObject.lineOpacity.floatValue();
    }

    public Integer getLineWidth() {
        // Null or 0 gives 5; any other value is multiplied by 4, so 2 gives 8 and 1 gives 4, which
        // is thinner than the default.
        return (mTaskObject.strokeWidthPixels == null || mTaskObject.strokeWidthPixels.intValue() == 0) ? 5 : mTaskObject.strokeWidthPixels.intValue() * 4;
    }

    public Integer getNumber() { return mTask.getNumber(); }

    public String getName() {
        return mTaskTemplateGenerator.getName(mTask);
    }

    public String getStatus() {
        // First resolves the task's status, then maps it to a display name.
        return mStatusGroupManager.getStatusName(mStatusGroupManager.getStatus(mTask));
    }

    public String getOuterColor() {
        return mStatusGroupManager.getBackgroundColor(mTask);
    }

    public String getCustomIcon() {
        return mTaskTemplateGenerator.getCustomIconName(mTask);
    }
}

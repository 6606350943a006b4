package eu.rallanor.task.view;

import android.content.Context;

import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskTemplateGenerator;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Makes the row views of the task list.
 */
@EBean
public class TaskListItemFactory {

    @Bean
    TaskTemplateGenerator mTaskTemplateGenerator;

    @Bean
    StatusChangeDialogManager mStatusChangeDialogManager;

    public TaskListItem create(Context pContext, TaskListItem.TaskSelectionChangeListener pListener) {
        TaskListItem item = CleanRTaskListItem_.build(pContext, mTaskTemplateGenerator, mStatusChangeDialogManager);
        item.addTaskSelectionChangeListener(pListener);
        return item;
    }
}

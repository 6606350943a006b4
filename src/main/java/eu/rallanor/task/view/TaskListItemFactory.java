package eu.rallanor.task.view;

import android.content.Context;

import eu.rallanor.managers.UserManager;
import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskTemplateGenerator;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Makes the row views of the task list: CleanR's row for its users, the default row for the others.
 */
@EBean
public class TaskListItemFactory {

    @Bean
    TaskTemplateGenerator mTaskTemplateGenerator;

    @Bean
    StatusChangeDialogManager mStatusChangeDialogManager;

    @Bean
    UserManager mUserManager;

    public TaskListItem create(Context pContext, TaskListItem.TaskSelectionChangeListener pListener) {
        TaskListItem item = mUserManager.isCleanR()
                ? CleanRTaskListItem_.build(pContext, mTaskTemplateGenerator, mStatusChangeDialogManager)
                : DefaultTaskListItem_.build(pContext, mTaskTemplateGenerator);
        item.addTaskSelectionChangeListener(pListener);
        return item;
    }
}

package eu.rallanor.task.view;

import android.content.Context;

import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.StatusChangeDialogManager_;
import eu.rallanor.task.TaskTemplateGenerator_;

public final class TaskListItemFactory_
    extends TaskListItemFactory
{

    private Context context_;

    private TaskListItemFactory_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskListItemFactory_ getInstance_(Context context) {
        return new TaskListItemFactory_(context);
    }

    private void init_() {
        mTaskTemplateGenerator = TaskTemplateGenerator_.getInstance_(context_);
        mStatusChangeDialogManager = StatusChangeDialogManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

package eu.rallanor.chunk;

import android.content.Context;

import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.unit.TaskUnitDataSource_;

public final class TaskTemplater_
    extends TaskTemplater
{

    private Context context_;

    private TaskTemplater_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskTemplater_ getInstance_(Context context) {
        return new TaskTemplater_(context);
    }

    private void init_() {
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mTaskUnitDataSource = TaskUnitDataSource_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

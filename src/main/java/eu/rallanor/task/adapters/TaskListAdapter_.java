/*
 * Creates TaskListAdapter instances with their row factory wired in, built from the same context
 * the adapter was constructed with.
 */
package eu.rallanor.task.adapters;

import android.content.Context;

import eu.rallanor.task.view.TaskListItemFactory_;

public final class TaskListAdapter_
    extends TaskListAdapter
{

    private Context context_;

    private TaskListAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static TaskListAdapter_ getInstance_(Context context) {
        return new TaskListAdapter_(context);
    }

    private void init_() {
        // Runs on construction and again on each rebind, so a rebind replaces the factory with one
        // built from the new context.
        mTaskListItemFactory = TaskListItemFactory_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

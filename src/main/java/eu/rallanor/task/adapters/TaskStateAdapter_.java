/*
 * Creates TaskStateAdapter instances and runs their post-injection setup right away, so the
 * drop-down layout is set before use.
 */
package eu.rallanor.task.adapters;

import android.content.Context;

public final class TaskStateAdapter_
    extends TaskStateAdapter
{

    private Context context_;

    private TaskStateAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static TaskStateAdapter_ getInstance_(Context context) {
        return new TaskStateAdapter_(context);
    }

    private void init_() {
        init();
    }

    /**
     * Repeats the setup for the new context; the state list itself stays the one from
     * construction.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

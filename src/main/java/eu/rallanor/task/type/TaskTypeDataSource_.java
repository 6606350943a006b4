/*
 * Wires TaskTypeDataSource by hand. Each getInstance_ call builds a fresh instance, and rebind
 * repeats the same wiring with a new context.
 */
package eu.rallanor.task.type;

import android.content.Context;

import eu.rallanor.MapPostApplication_;

public final class TaskTypeDataSource_
    extends TaskTypeDataSource
{

    private Context context_;

    private TaskTypeDataSource_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskTypeDataSource_ getInstance_(Context context) {
        return new TaskTypeDataSource_(context);
    }

    private void init_() {
        // mApp must be assigned before init runs, because init reads the DAO session from it.
        mApp = MapPostApplication_.getInstance();
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

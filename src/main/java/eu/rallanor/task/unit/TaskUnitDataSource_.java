/*
 * Wires TaskUnitDataSource by hand. Each getInstance_ call builds a fresh instance, and rebind
 * repeats the wiring with a new context.
 */
package eu.rallanor.task.unit;

import android.content.Context;

import eu.rallanor.MapPostApplication_;

public final class TaskUnitDataSource_
    extends TaskUnitDataSource
{

    private Context context_;

    private TaskUnitDataSource_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskUnitDataSource_ getInstance_(Context context) {
        return new TaskUnitDataSource_(context);
    }

    private void init_() {
        // mApp must be set before init, which reads the DAO session from it.
        mApp = MapPostApplication_.getInstance();
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

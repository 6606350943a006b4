/*
 * Creates Scanner instances with their data source and status manager built from the given
 * context.
 */
package eu.rallanor.task.barcode;

import android.content.Context;

import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.TaskDataSource_;

public final class Scanner_
    extends Scanner
{

    private Context context_;

    private Scanner_(Context context) {
        context_ = context;
        init_();
    }

    public static Scanner_ getInstance_(Context context) {
        return new Scanner_(context);
    }

    private void init_() {
        mDataSource = TaskDataSource_.getInstance_(context_);
        mManager = StatusGroupManager_.getInstance_(context_);
    }

    /**
     * Swaps in the new context and rebuilds both the data source and the manager from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Subclass that sets the context field by hand; each getInstance_ call builds a new instance.
 */
package eu.rallanor.task.statusgroup.sync;

import android.content.Context;

public final class StatusGroupDataSource_
    extends StatusGroupDataSource
{

    private Context context_;

    private StatusGroupDataSource_(Context context) {
        context_ = context;
        init_();
    }

    public static StatusGroupDataSource_ getInstance_(Context context) {
        return new StatusGroupDataSource_(context);
    }

    private void init_() {
        mContext = context_;
    }

    /**
     * Replaces the context used for later queries.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

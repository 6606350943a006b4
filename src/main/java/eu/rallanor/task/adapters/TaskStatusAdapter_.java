/*
 * Creates TaskStatusAdapter instances, creating the preferences object before running init so that
 * both are ready when the constructor returns.
 */
package eu.rallanor.task.adapters;

import android.content.Context;

import eu.rallanor.MapPostPref_;

public final class TaskStatusAdapter_
    extends TaskStatusAdapter
{

    private Context context_;

    private TaskStatusAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static TaskStatusAdapter_ getInstance_(Context context) {
        return new TaskStatusAdapter_(context);
    }

    private void init_() {
        // A new preferences object is made on each call, including every rebind.
        mPrefs = new MapPostPref_(context_);
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Supplies TaskSync with its preferences and context from a given Context, and can swap that
 * context later through rebind.
 */
package eu.rallanor.task.sync;

import android.content.Context;

import eu.rallanor.MapPostPref_;

public final class TaskSync_ extends TaskSync {

    private Context context_;

    private TaskSync_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskSync_ getInstance_(Context context) {
        // Each call builds a new TaskSync_, so instances are not shared between callers.
        return new TaskSync_(context);
    }

    private void init_() {
        mPref = new MapPostPref_(context_);
        mContext = context_;
    }

    /**
     * Replaces the context and re-creates the preferences from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

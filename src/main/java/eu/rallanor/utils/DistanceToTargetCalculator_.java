/*
 * Builds a fresh DistanceToTargetCalculator on every getInstance_ call, taking its TaskDataSource
 * from the given context; rebind switches to a new context and fetches the data source again.
 */
package eu.rallanor.utils;

import android.content.Context;

import eu.rallanor.task.TaskDataSource_;

public final class DistanceToTargetCalculator_
    extends DistanceToTargetCalculator
{

    private Context context_;

    private DistanceToTargetCalculator_(Context context) {
        context_ = context;
        init_();
    }

    public static DistanceToTargetCalculator_ getInstance_(Context context) {
        return new DistanceToTargetCalculator_(context);
    }

    private void init_() {
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Creates TaskUtils objects bound to a context: getInstance_ always returns a new object with its
 * data source and user manager filled for that context, and rebind refills both.
 */
package eu.rallanor.task;

import android.content.Context;

import eu.rallanor.managers.UserManager_;

public final class TaskUtils_
    extends TaskUtils
{

    private Context context_;

    private TaskUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskUtils_ getInstance_(Context context) {
        return new TaskUtils_(context);
    }

    private void init_() {
        mDataSource = TaskDataSource_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

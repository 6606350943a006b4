/*
 * Creates TaskTemplateGenerator objects bound to a context: each getInstance_ call returns a new
 * object whose two bean fields are filled for that context, and rebind fills them again for
 * another context.
 */
package eu.rallanor.task;

import android.content.Context;

import eu.rallanor.chunk.TaskTemplater_;
import eu.rallanor.user.settings.UserSettingsManager_;

public final class TaskTemplateGenerator_
    extends TaskTemplateGenerator
{

    private Context context_;

    private TaskTemplateGenerator_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskTemplateGenerator_ getInstance_(Context context) {
        return new TaskTemplateGenerator_(context);
    }

    private void init_() {
        mTaskTemplater = TaskTemplater_.getInstance_(context_);
        mSettingsManager = UserSettingsManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Subclass that supplies TaskAskAttributeDialog's three collaborators from a context and makes
 * askForUnits run on the main thread. getInstance_ builds a fresh instance on each call, so
 * closeDialogs only reaches dialogs opened through the same instance.
 */
package eu.rallanor.task.unit.view;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import eu.rallanor.attributes.TableManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.data.Task;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.UiThreadExecutor;

public final class TaskAskAttributeDialog_
    extends TaskAskAttributeDialog
{

    private Context context_;

    private TaskAskAttributeDialog_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskAskAttributeDialog_ getInstance_(Context context) {
        return new TaskAskAttributeDialog_(context);
    }

    private void init_() {
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mTableManager = TableManager_.getInstance_(context_);
        mTemplate = TaskTemplateGenerator_.getInstance_(context_);
    }

    /**
     * Swaps in the new context and fetches all three collaborators again from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void askForUnits(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback, final String attribute) {
        // On the main thread the dialog is built at once; from any other thread the call is posted
        // to the UI executor with no delay, so the caller returns before the dialog exists.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.askForUnits(pContext, pTask, pCallback, attribute);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskAskAttributeDialog_.super.askForUnits(pContext, pTask, pCallback, attribute);
                }
            }
            , 0L);
        }
    }
}

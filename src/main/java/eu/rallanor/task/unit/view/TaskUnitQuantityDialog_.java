/*
 * Subclass that supplies TaskUnitQuantityDialog's collaborators and confirmation text from a
 * context and makes askForUnits run on the main thread. getInstance_ returns a new instance on
 * each call, so each caller holds its own dialog field.
 */
package eu.rallanor.task.unit.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import eu.rallanor.R;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.data.Task;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.UiThreadExecutor;

public final class TaskUnitQuantityDialog_
    extends TaskUnitQuantityDialog
{

    private Context context_;

    private TaskUnitQuantityDialog_(Context context) {
        context_ = context;
        init_();
    }

    public static TaskUnitQuantityDialog_ getInstance_(Context context) {
        return new TaskUnitQuantityDialog_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        // The format string is loaded on each init_, so rebind picks up the resources of the new
        // context.
        units_confirm = resources_.getString(R.string.latraps_units_confirm);
        mTaskDataSource = TaskDataSource_.getInstance_(context_);
        mTemplate = TaskTemplateGenerator_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void askForUnits(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {
        // On the main thread the dialog is built at once; from any other thread the call is posted
        // to the UI executor with no delay and the caller returns before the dialog exists.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.askForUnits(pContext, pTask, pCallback);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskUnitQuantityDialog_.super.askForUnits(pContext, pTask, pCallback);
                }
            }
            , 0L);
        }
    }
}

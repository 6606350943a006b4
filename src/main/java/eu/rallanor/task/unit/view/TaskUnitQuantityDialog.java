/*
 * Asks how much of a task was transported and in which unit, and saves both on the task. The first
 * dialog shows a TaskUnitQuantityView with the quantity and the unit picker. When the entered
 * amount differs from unitsRequired by more than half of it, a second yes/no dialog asks for
 * confirmation, and No or an unparsable number reopens the first dialog. The optional future is
 * completed with true when OK or Yes ends the flow and never with false. The dialog field holds
 * whichever dialog was shown last, so closeDialogs dismisses that one.
 */
package eu.rallanor.task.unit.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import eu.rallanor.R;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.unit.json.TaskUnit;

import java.io.IOException;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class TaskUnitQuantityDialog {

    private static final String TAG = "TaskUnitQuantityDialog";

    @Bean
    TaskTemplateGenerator mTemplate;

    @Bean
    TaskDataSource mTaskDataSource;

    @StringRes(R.string.latraps_units_confirm)
    String units_confirm;

    AlertDialog dialog;

    @UiThread(propagation=UiThread.Propagation.REUSE)
    public void askForUnits(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback) {

        // With a missing or finishing activity no dialog is shown and the future stays pending.
        if (pContext == null || pContext.isFinishing()) //check if activity is alive.
            return;

        final TaskUnitQuantityView input = TaskUnitQuantityView_.build(pContext);

        try {
            input.bind(pTask);
        } catch (IOException e) {
            Log.e(TAG, "Error binding task", e);
        }

        //First ask for quantity and measurement
        dialog = new AlertDialog
                        .Builder(pContext)
                        .setCancelable(false)
                        .setTitle(Html.fromHtml(mTemplate.getName(pTask)))
                        .setView(input)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Double quantity;
                                try {
                                    quantity = input.getQuantity();
                                } catch (NumberFormatException e) {
                                    Log.e(TAG, "Invalid quantity", e);
                                    //Re-do
                                    askForUnits(pContext, pTask, pCallback);
                                    return;
                                }
                                // With no unit selected nothing is saved, yet the future below is
                                // still completed with true.
                                if (input.getUnit() != null) {
                                    // Confirmation is needed when the relative deviation exceeds
                                    // 50%. With 10 required, 16 gives |1.6 - 1| = 0.6 and 4 gives
                                    // 0.6, so both ask, while 14 gives 0.4 and is saved at once. A
                                    // null or zero requirement skips the check, which also avoids
                                    // dividing by zero.
                                    if (pTask.unitsRequired != null
                                     && Double.compare(pTask.unitsRequired, 0) != 0 && (Math.abs((quantity / pTask.unitsRequired) - 1) > .5)) {

                                        confirmTransported(
                                                        pContext,
                                                        pTask,
                                                        quantity,
                                                        input.getUnit(),
                                                        pCallback);

                                        // Returning here leaves completing the future to the
                                        // confirmation dialog's buttons.
                                        return;

                                    } else {
                                        performSave(pTask, input.getUnit(), quantity);
                                    }
                                }

                                if (pCallback != null)
                                    pCallback.complete(true);
                            }

                        })
                        .create();

        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables OK, so getQuantity only sees non-empty text.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
            }

        });

        dialog.show();

        //set default state
        if (pTask.unitsTransported == null || pTask.unitsTransported.compareTo(0d)==0) {
            // This must follow show(), since getButton has no button before then; bind leaves the
            // field empty for a null or zero amount, and the watcher does not fire for that.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Overwrites the dialog field with the confirmation dialog; the quantity and unit already read
     * are captured, so Yes saves exactly what was typed.
     */
    private void confirmTransported(final Activity pContext, final Task pTask, final Double pQuantity, final TaskUnit pUnit, final CompletableFuture<Boolean> pCallback) {

        //quantity differs a lot from the required one, ask if that is really it
        dialog = new AlertDialog
                        .Builder(pContext)
                        .setTitle(Html.fromHtml(mTemplate.getName(pTask)))
                        .setCancelable(false)
                        .setMessage(String.format(units_confirm,
                                    pQuantity,
                                    pUnit.abbr,
                                    pTask.unitsRequired,
                                    pUnit.abbr))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                performSave(pTask, pUnit, pQuantity);

                                if (pCallback != null)
                                    pCallback.complete(true);
                            }

                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            // No discards the typed values and reopens the input dialog filled
                            // from the task as stored.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Re-do
                                askForUnits(pContext, pTask, pCallback);
                            }

                        })
                        .create();

        dialog.show();
    }

    private void performSave(Task pTask, TaskUnit pUnit, Double pQuantity) {
        try {
            // Both values are set on the task object before the save, so they stay on it even if
            // save throws; that exception is only logged.
            pTask.unitsTransported = pQuantity;
            pTask.setMeasureUnit(pUnit.id);

            mTaskDataSource.save(pTask);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public void closeDialogs() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second call do nothing.
            dialog = null;
        }
    }

}

/*
 * Shows a modal dialog that asks for one quantity for a task and writes it into the table column
 * that the attribute string identifies. askForUnits builds a TaskUnitQuantityView with the unit
 * picker hidden. Its OK button reads the number, stores it through TableManager and
 * TaskDataSource, and completes the optional future with true, or with false when the text is not
 * a number. The last dialog built is kept in the dialog field so that closeDialogs can dismiss it.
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

import com.google.common.collect.Iterables;

import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;

import java.io.IOException;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class TaskAskAttributeDialog {

    private static final String TAG = "TaskAskAttributeDialog";


    @Bean
    TaskTemplateGenerator mTemplate;

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    TableManager mTableManager;

    /**
     * Holds only the most recent dialog; the text watcher reads this field to reach the OK button.
     */
    AlertDialog dialog;

    @UiThread(propagation=UiThread.Propagation.REUSE)
    public void askForUnits(final Activity pContext, final Task pTask, final CompletableFuture<Boolean> pCallback, final String attribute) {

        // With a missing or finishing activity no dialog is shown and the future is never
        // completed.
        if (pContext == null || pContext.isFinishing()) //check if activity is alive.
            return;

        final TaskUnitQuantityView input = TaskUnitQuantityView_.build(pContext);
        input.hideSelectBox();
        try {
            // A binding failure is only logged, so the dialog still opens, just without the
            // prefilled amount.
            input.bind(pTask);
        } catch (IOException e) {
            Log.e(TAG, "Error binding task", e);
        }

        //Ask for quantity only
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
                                    if (pCallback != null)
                                        pCallback.complete(false);
                                    return;
                                }

                                // performSave catches and logs its own errors, so the future is
                                // completed with true even when nothing was stored.
                                performSave(pTask, quantity, attribute);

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
                // An empty field disables OK, so getQuantity only ever sees non-empty text, though
                // text such as "abc" can still fail to parse.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
            }

        });

        dialog.show();

        //set default state
        if (pTask.unitsTransported == null || pTask.unitsTransported.compareTo(0d)==0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    private Table findTableWithAttr(Task pTask, Integer attr) throws IOException {
        // Returns the first table of the task's type whose column groups contain the attribute, or
        // null when none does.
        for (Table table : mTableManager.getByTaskType(pTask.getTypeId())) {
            if (table.columnGroups.containsKey(attr)) {
               return table;
            }
        }

        return null;
    }

    /**
     * Takes the first column of the attribute's group, or null if the group has no columns; the
     * group itself must exist, which a non-null result of findTableWithAttr ensures.
     */
    private Column getColumn (Table pTable, Integer attr) {
        // assume there's only one column
        return Iterables.getFirst(pTable.columnGroups.get(attr).columns.values(), null);
    }

    private void performSave(Task pTask, Double quantity, String attribute) {
        try {
            Values.ColumnGroupValueMap values = new Values.ColumnGroupValueMap();
            // attribute must parse as an integer; a NumberFormatException here, like a null table,
            // is caught below and only logged, and nothing is saved.
            Table table = findTableWithAttr(pTask, Integer.parseInt(attribute));

            // The quantity is truncated to an int before being stored as text, e.g. 2.75 becomes
            // "2" and -1.5 becomes "-1".
            values.setValue(getColumn(table, Integer.parseInt(attribute)), Integer.toString(quantity.intValue()));

            // The group's values are looked up by the original attribute string, and the task is
            // saved only after its fragment values are set.
            mTableManager.setFragmentValues(pTask, attribute, table, values.get(attribute));
            mTaskDataSource.save(pTask);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public void closeDialogs() {
        if (dialog != null) {
            // Clearing the field makes a second call do nothing.
            dialog.dismiss();
            dialog = null;
        }
    }

}

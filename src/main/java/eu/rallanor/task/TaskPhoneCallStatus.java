/*
 * Records an outgoing phone call on a task as a new attribute row holding the number and the call
 * time. The task settings name the number and time columns; writeMadePhoneCallToTask finds the
 * first attribute table for the task's type that contains the number column, fills a row, appends
 * it to the task's values and saves the task. Failures to load tables or to save are logged, not
 * thrown.
 */
package eu.rallanor.task;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Iterables;

import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.UserSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.task.data.Task;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.Date;

public class TaskPhoneCallStatus {

    private static final String TAG = "TaskPhoneCallStatus";

    private UserSettings.TaskSettings mTaskPhoneNumCallSettings;
    private TableManager mTableManager;
    private TaskDataSource mTaskDataSource;
    private UserTimeZone mUserTimeZone;

    public TaskPhoneCallStatus(UserSettings.TaskSettings pTaskPhoneNumCallSettings, TableManager pTableManager, TaskDataSource pTaskDataSource, UserTimeZone pUserTimeZone) {
        mTaskPhoneNumCallSettings = pTaskPhoneNumCallSettings;
        mTableManager = pTableManager;
        mTaskDataSource = pTaskDataSource;
        mUserTimeZone = pUserTimeZone;
    }

    /**
     * Returns the first table, in the manager's order, whose column groups contain the id, or null
     * when none does.
     */
    private Table findTableWithPhoneCallAttribute(Task pTask, Integer numberColumnId) throws IOException {
        Table result = null;
        Iterable<Table> tables = mTableManager.getByTaskType(pTask.getTypeId());
        for (Table table : tables) {
            if (table.columnGroups.containsKey(numberColumnId)) {
                result = table;
                break;
            }
        }
        return result;
    }

    private Column getColumn(Table pTable, Integer pColumnId) {
        // Takes the first column of the group; a group with no columns gives null.
        return Iterables.getFirst(pTable.columnGroups.get(pColumnId).columns.values(), null);
    }

    private void logFailedAddPhoneCallToTask(Exception pException) {
        Log.e(TAG, "Failed to associate made phone call to the task", pException);
    }

  public void writeMadePhoneCallToTask(Task pTask, String pPhoneNumber) {
    Log.v("TEST","write made call");
    // Does nothing unless both column ids in the settings are positive, so 0 turns the feature
    // off.
    if (mTaskPhoneNumCallSettings.taskPhoneNumberCallNumberAttribute > 0 && mTaskPhoneNumCallSettings.taskPhoneNumberCallTimeAttribute > 0) {
            Integer numberColumnId = mTaskPhoneNumCallSettings.taskPhoneNumberCallNumberAttribute;
            Integer timeColumnId = mTaskPhoneNumCallSettings.taskPhoneNumberCallTimeAttribute;
            Table table;
            try {
                table = findTableWithPhoneCallAttribute(pTask, numberColumnId);
            } catch (IOException e) {
                logFailedAddPhoneCallToTask(e);
                return;
            }

            // With no matching table the call is dropped without logging.
            if (table != null) {

                Values.ColumnGroupValueMap values = new Values.ColumnGroupValueMap();

                // The time column is looked up in the same table that holds the number column.
                values.setValue(getColumn(table, numberColumnId), pPhoneNumber);
                Date date = new Date();
                // The call time is the current instant in the user's time zone, formatted by
                // date4j as year-month-day and 24-hour time to the second.
                DateTime dateTime = DateTime.forInstant(date.getTime(), mUserTimeZone.getTimeZoneObject());
                values.setValue(getColumn(table, timeColumnId), dateTime.format("YYYY-MM-DD hh:mm:ss"));

                // The row is added before saving, so if the save fails the task in memory still
                // carries it.
                pTask.getValues().addRow(table.id, values);
                try {
                    mTaskDataSource.save(true, false, true, pTask);
                } catch (JsonProcessingException e) {
                    logFailedAddPhoneCallToTask(e);
                }
            }
        }
    }
}

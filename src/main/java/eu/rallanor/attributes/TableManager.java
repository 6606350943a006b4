package eu.rallanor.attributes;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Strings;

import de.greenrobot.dao.query.LazyList;

import eu.rallanor.MapPostApplication;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.ColumnGroup;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.dao.DBDefinition;
import eu.rallanor.dao.DBDefinitionDao;
import eu.rallanor.dao.User;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.data.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TableManager {

    /**
     * Log tag differs from the class name; log filters must use this string.
     */
    private static final String TAG = "AttributeManager";

    private final ObjectReader mReader = Json.reader(Table.class);

    @Bean
    UserManager mUserManager;

    @App
    MapPostApplication mApp;

    DBDefinitionDao mDao;

    @AfterInject
    void init() {
        // Runs after field injection because mApp is only set then; using mDao before this point
        // would be null.
        mDao = mApp.getDaoSession().getDBDefinitionDao();
    }

    public Table getTable(String blockId) throws IOException {
        User user = mUserManager.getLoggedInUser();

        // No logged-in user means no definitions are visible; callers get null, not an empty
        // result.
        if (user == null) {
            return null;
        }

        // unique() expects at most one definition per block and user; duplicates would make the
        // query throw.
        DBDefinition unique = mDao
                .queryBuilder()
                .where(DBDefinitionDao.Properties.BlockId.eq(blockId),
                        DBDefinitionDao.Properties.UserId.eq(user.getUserId())).unique();

        if (unique != null) {
            return mReader.readValue(unique.getJsonObject());
        }

        return null;
    }

    public Table getByCode(String columnCode) throws IOException {
        User user = mUserManager.getLoggedInUser();

        if (user == null) {
            return null;
        }

        DBDefinition unique = mDao
                .queryBuilder()
                .where(DBDefinitionDao.Properties.Code.eq(columnCode),
                        DBDefinitionDao.Properties.UserId.eq(user.getUserId())).unique();

        if (unique != null) {
            return mReader.readValue(unique.getJsonObject());
        }

        return null;
    }

    /**
     * Returns null without a logged-in user, so callers that iterate the result directly will
     * throw in that case.
     */
    public List<Table> getByTaskType(Integer taskType) throws IOException {
        User user = mUserManager.getLoggedInUser();

        if (user == null) {
            return null;
        }

        List<Table> tables = new ArrayList<>();

        LazyList<DBDefinition> lazyList = mDao
                .queryBuilder()
                .where(DBDefinitionDao.Properties.TaskType.eq(taskType),
                        DBDefinitionDao.Properties.UserId.eq(user.getUserId())).listLazyUncached();

        // The uncached lazy list keeps a database cursor open, so it is closed in finally even
        // when JSON parsing fails.
        try {
            for (DBDefinition definition : lazyList) {
                tables.add(mReader.<Table>readValue(definition.getJsonObject()));
            }
        } finally {
            lazyList.close();
        }

        return tables;
    }

    public Table getTableByColumnCode(Task task, String columnCode) throws IOException {
        Integer typeId = task.getTypeId();

        List<Table> tables = getByTaskType(typeId);

        // Returns the first table of the task type that defines the column code; later tables with
        // the same code are ignored.
        for (Table t : tables) {
            Column c = t.getColumnByCode(columnCode);

            if (c != null) {
                return t;
            }
        }

        return null;
    }

    public List<ColumnGroup> getByColumnGroupUICode(Integer pTaskType, String pUiCode)
            throws IOException {

        List<ColumnGroup> columnGroups = new ArrayList<>();

        for (Table t : getByTaskType(pTaskType)) {
            for (ColumnGroup tGroup : t.columnGroups.values()) {
                if (pUiCode.equals(tGroup.uiCode)) {
                    columnGroups.add(tGroup);
                }
            }
        }

        return columnGroups;
    }

    /**
     * Sets the given fragment values encapsulated by
     * {@link eu.rallanor.attributes.data.Values.ColumnValueMap} under the given key into
     * every row of every table of the task's type.
     */
    public void setFragmentValues(Task task, String pFragmentName,
            Values.ColumnValueMap values) {

        try {
            for (Table t : getByTaskType(task.getTypeId())) {

                Set<String> rows = task.getValues().getRows(t.id);

                // A table with no rows for this task gets one new row so the fragment always has
                // somewhere to go.
                if (rows.isEmpty()) {
                    task.getValues().addRow(String.valueOf(t.id));
                    rows = task.getValues().getRows(t.id);
                }

                for (String r : rows) {
                    task.getValues().getColumnGroupValueMap(String.valueOf(t.id), r)
                            .put(pFragmentName, values);
                }

            }
        } catch (Exception e) {
            // Any failure, including a null table list when no user is logged in, is logged and
            // swallowed, so the task may be only partly updated.
            Log.e(TAG, "Error", e);
        }
    }

    public void setFragmentValues(Task task, String pFragmentName, Table pTable,
            Values.ColumnValueMap values) {

        try {
            Set<String> rows = task.getValues().getRows(pTable.id);

            if (rows.isEmpty()) {
                task.getValues().addRow(String.valueOf(pTable.id));
                rows = task.getValues().getRows(pTable.id);
            }

            for (String r : rows) {
                task.getValues().getColumnGroupValueMap(String.valueOf(pTable.id), r)
                        .put(pFragmentName, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public void setFragmentValues(Task task, String pFragmentName, String rowId,
            Values.ColumnValueMap values) {

        try {
            for (Table t : getByTaskType(task.getTypeId())) {

                // Writes into the given row id under every table of the task type, not only the
                // table that owns the row.
                task.getValues().getColumnGroupValueMap(String.valueOf(t.id), rowId)
                        .put(pFragmentName, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    public void setColumnValueByColumnCode(Task task, String columnCode, String value) {
        try {
            Table table = getTableByColumnCode(task, columnCode);
            // Nothing is set when no table of the task type has the column code.
            if (table == null) {
                return;
            }
            Column column = table.getColumnByCode(columnCode);

            Values.ColumnValueMap fragment = getFragmentByCode(task, columnCode);

            fragment.setValue(column, value);
        } catch (IOException e) {
            Log.e(TAG, "Error setting fragment value by column code.", e);
        }
    }


    public String getColumnValueByCode(Task task, String columnCode, String def) {
        String value =  getColumnValueByCode(task, columnCode);

        return value == null ? def : value;
    }

    public Values.ColumnGroupValueMap getCgvmByColumnCode(Task task, String columnCode)
            throws IOException {
        Values values = task.getValues();
        Table table = getTableByColumnCode(task, columnCode);

        if (values == null || table == null) {
            return null;
        }

        Column column = table.getColumnByCode(columnCode);
        Set<String> rows = values.getRows(table.id);

        // Only the first row of the table is searched; values in later rows are never found by
        // column code.
        if (rows.iterator().hasNext()) {
            Values.ColumnGroupValueMap cvm = values
                    .getColumnGroupValueMap(table.id.toString(), rows.iterator().next());

            for (Map.Entry<String,Values.ColumnValueMap> e : cvm.entrySet()) {
                // A column group map qualifies when any of its fragments holds the column id as a
                // key.
                if (e.getValue().containsKey(column.id.toString())) {
                    return cvm;
                }
            }
        }

        return null;
    }

    public Values.ColumnValueMap getFragmentByCode(Task task, String columnCode, Table table)
            throws IOException {

        Values.ColumnGroupValueMap cgvm = getCgvmByColumnCode(task, columnCode);

        Column column = table.getColumnByCode(columnCode);

        // With no matching group, the column's group is added to the table's first row (a new
        // row when the table has none), so values set on it are stored in the task.
        if (cgvm == null) {
            Values values = task.getValues();
            Set<String> rows = values.getRows(table.id);
            String rowId = rows.isEmpty() ? values.addRow(table.id.toString()) : rows.iterator().next();
            Values.ColumnGroupValueMap map = values.getColumnGroupValueMap(table.id.toString(), rowId);
            String columnGroupId = String.valueOf(column.columnGroup.id);
            if (!map.containsKey(columnGroupId)) {
                map.put(columnGroupId, new Values.ColumnValueMap());
            }
            return map.get(columnGroupId);
        }

        for (Map.Entry<String, Values.ColumnValueMap> e : cgvm.entrySet()) {
            Values.ColumnValueMap cvm = e.getValue();

            if (cvm.containsKey(column.id.toString())) {

                return cvm;
            }
        }

        return null;
    }

    public Values.ColumnValueMap getFragmentByCode(Task task, String columnCode)
            throws IOException {

        Table table = getTableByColumnCode(task, columnCode);

        return getFragmentByCode(task, columnCode, table);
    }

    public String getColumnValueByCode(Task task, String columnCode) {
        try {
            Values.ColumnGroupValueMap cgvm = getCgvmByColumnCode(task, columnCode);

            if (cgvm == null) {
                return null;
            }

            Table table = getTableByColumnCode(task, columnCode);
            Column column = table.getColumnByCode(columnCode);

            return cgvm.getValue(column);
        } catch (IOException e) {
            Log.e(TAG, "Could not get fragment value by code", e);
            return null;
        }
    }

    /**
     * @see TableManager#getFragmentValues(Task, java.util.Set)
     */
    public Values.ColumnGroupValueMap getFragmentValues(Task task, String pColumnName) {
        // Single-name shortcut; the result is keyed by row id, so looking it up by the column name
        // only matches if a row id equals that name.
        return getFragmentValues(task, new HashSet<>(Arrays.asList(pColumnName))).get(pColumnName);
    }

    /**
     * Gets the fragment values stored in the {@link Values} of this Task for every row of the
     * tables of the task's type, limited to the given column groups.
     *
     * @return The column group values keyed by row id.
     */
    public Map<String, Values.ColumnGroupValueMap> getFragmentValues(Task task, Set<String> columnNames) {
        // Insertion order is kept so copyAttributes can pair source and target rows positionally.
        Map<String, Values.ColumnGroupValueMap> resultMaps = new LinkedHashMap<>();

        try {
            for (Table t : getByTaskType(task.getTypeId())) {
                // Row ids from different tables share one map; a repeated row id keeps only the
                // last table's values.
                for (String rowId : task.getValues().getRows(t.id)) {
                    resultMaps.put(rowId, task.getValues()
                            .getColumnGroupValueMap(String.valueOf(t.id), rowId, columnNames));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        return resultMaps;
    }

    /**
     * Copy fragment values from the source to the target. Uses the type provided from the
     * targetTask to create possible non existing values and a hole row. In that case only the
     * first mapped fragment type wil be used as the target.
     *
     * @param sourceTask The task to copy values from.
     * @param targetTask The task to copy values to.
     * @param columnNames To be used to specify witch values have to be copied.
     */
    public boolean copyAttributes(Task sourceTask, Task targetTask, Set<String> columnNames)
            throws IOException {

        //get the source
        Map<String, Values.ColumnGroupValueMap> source = getFragmentValues(sourceTask, columnNames);

        //get the existing target
        Map<String, Values.ColumnGroupValueMap> target = getFragmentValues(targetTask, columnNames);

        //define if anything has been copied
        boolean restored = false;

        // Source and target rows are walked in parallel; each source row consumes one target row
        // even when it is replaced below.
        Iterator<String> sourceRowIterator = source.keySet().iterator();
        Iterator<String> targetRowIterator = target.keySet().iterator();

        //loop over the source
        while (sourceRowIterator.hasNext()) {

            //get the current row
            String sourceRow = sourceRowIterator.next();

            //if we have a possible target row as well assign it
            String targetRow = targetRowIterator.hasNext() ? targetRowIterator.next() : null;

            //check if the target row exists, if not
            if (target.containsKey(sourceRow)) {
                //use the same row id as the source.
                targetRow = sourceRow;
            } else if (targetRow != null && !targetRow.startsWith("new_")) {
                // only new rows may be used as target, otherwise a row is added to the
                // first table of the target type.
                targetRow = null;
            }

            // No usable target row: a row is added to the first table of the target type; with no
            // tables the source row is skipped.
            if (Strings.isNullOrEmpty(targetRow)) {

                //fall back to the first table of the target task type.

                List<Table> tables = getByTaskType(targetTask.getTypeId());

                if (!tables.isEmpty()) {
                    Table table = tables.get(0);
                    targetRow = targetTask.getValues().addRow(String.valueOf(table.id));
                }
            }

            if (!Strings.isNullOrEmpty(targetRow)) {
                //copy the values from the source to the target.

                Values.ColumnGroupValueMap sourceFragments = source.get(sourceRow);

                for (String fragmentKey : sourceFragments.keySet()) {
                    Values.ColumnValueMap sourceValues = sourceFragments.get(fragmentKey);

                    // A freshly added row is not in target, so every fragment of that source row
                    // is copied.
                    Values.ColumnGroupValueMap targetFragment = target.get(targetRow);
                    //only set the value if not already set.

                    if (targetFragment == null || targetFragment.isEmpty()
                            || targetFragment.get(fragmentKey) == null
                            || targetFragment.get(fragmentKey).isEmpty()) {
                        // Fragments already present and non-empty in the target are left
                        // untouched; only missing or empty ones are overwritten.
                        setFragmentValues(targetTask, fragmentKey, targetRow, sourceValues);
                        restored = true;
                    }
                }

            }
        }

        return restored;
    }

    /**
     * Copies all the values to the given task.
     *
     * @param sourceTask The task to copy from.
     * @param targetTask The task to copy to.
     * @return True if anything has been copied.
     * @throws IOException
     */
    public boolean copyAttributes(Task sourceTask, Task targetTask) throws IOException {

        // Collects every column group key used in any row of the source, so all fragments are
        // candidates for copying.
        Values.TableValueMap map = sourceTask.getValues().getValues();

        Set<String> columnNames = new HashSet<>();

        for (String rowId : map.keySet()) {
            Values.RowValueMap rowValueMap = map.get(rowId);

            for (Map.Entry<String, Values.ColumnGroupValueMap> e : rowValueMap
                    .entrySet()) {
                Values.ColumnGroupValueMap t = e.getValue();

                columnNames.addAll(t.keySet());
            }
        }

        return copyAttributes(sourceTask, targetTask, columnNames);
    }

}

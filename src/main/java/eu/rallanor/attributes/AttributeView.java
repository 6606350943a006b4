/*
 * Builds an editable Android form from attribute table definitions. For a task, each table of its
 * type becomes a bordered block of rows, and each column group or column becomes a label with a
 * control chosen by its uiCode. setParameters, and optionally setFragment, must be called before
 * buildAttributes. Task tables read rows through TaskValuesAdapter, related tables through a
 * DefaultValuesAdapter over the merged mValues, and object groups through ObjectNewValuesAdapter.
 * Controls write edits straight back into the shared Values row maps and stamp the task's updated
 * date, and the add and remove buttons change rows and then rebuild the whole view. Editability
 * comes from mEditable, which is filled from access rights, and list choices can forward actions
 * to a hosting AttributeViewDialog or mark blocks to be hidden after the build.
 */
package eu.rallanor.attributes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.ikovac.timepickerwithseconds.view.MyTimePickerDialog;
import com.ikovac.timepickerwithseconds.view.TimePicker;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.activities.CaptureSignatureActivity_;
import eu.rallanor.activities.FullScreenImage_;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.ColumnGroup;
import eu.rallanor.attributes.data.Relationship;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.attributes.data.Values.ColumnGroupValueMap;
import eu.rallanor.attributes.data.Values.ColumnValueMap;
import eu.rallanor.data.ObjectGroupAttributeGroup;
import eu.rallanor.data.ObjectGroupNew;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.dialogs.FullTimePickerFragment;
import eu.rallanor.dialogs.FullTimePickerFragment_;
import eu.rallanor.dialogs.TimePickerFragment;
import eu.rallanor.dialogs.TimePickerFragment_;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.AttributeViewDialog;
import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;

@EView
public class AttributeView extends LinearLayout {

    /**
     * Marker searched for inside a list action string; when present, the comma-separated numbers
     * after it name table ids whose blocks are taken out of the view after the build.
     */
    public static final String ACTION_HIDE_BLOCK = "HIDE_BLOCK";

    /**
     * Action enqueued when a row's photo button is pressed; like any action, it reaches the host
     * only if the host fragment is an AttributeViewDialog.
     */
    public static final String ACTION_PHOTO = "PHOTO";

    /**
     * Sentinel entry in mEditable that makes every column group editable, except those flagged
     * read-only.
     */
    private static final String ALL = "ALL";

    /**
     * Width in dp of the add and remove block buttons; it is converted to pixels for the current
     * display density.
     */
    private static final float BUTTON_WIDTH = 100f;

    /**
     * Intent extra key for the column path sent to the signature capture screen; signatureCaptured
     * reads it back from the result intent, so both sides must use the same string.
     */
    private static final String COLUMN_PATH_EXTRA = "COLUMN_PATH";

    /**
     * Layout weight of a control placed beside a label of weight LABEL_WEIGHT; with weights 3 and
     * 1 the control gets three quarters of the row width and the label one quarter.
     */
    private static final float CONTROL_WEIGHT = 3f;

    /**
     * date4j pattern for time-window buttons; a stored value of 34200 seconds is shown as 09:30.
     */
    private static final String HOUR_MINUTE_FORMAT = "hh:mm";

    /**
     * date4j pattern for duration buttons; a stored value of 3725 seconds is shown as 01:02:05.
     */
    private static final String HOUR_MINUTE_SECOND_FORMAT = "hh:mm:ss";

    private static final float LABEL_WEIGHT = 1f;

    /**
     * Public so the host can recognise this request when the photo result comes back.
     */
    public static final int PHOTO_CAPTURE_REQUEST_CODE = 4987;

    /**
     * Intent extra key for the row id, sent out and read back the same way as COLUMN_PATH_EXTRA.
     */
    private static final String ROW_EXTRA = "ROW";

    /**
     * Request code passed to startForResult for signature capture; the host's result handling is
     * expected to match it and then call signatureCaptured.
     */
    public static final int SIGNATURE_CAPTURE_REQUEST_CODE = 4846;

    private static final String TAG = "AttributeView";

    /**
     * Sorts list labels case-insensitively and breaks ties case-sensitively, so "Apple" comes
     * before "apple" and the order is still total for labels that differ only in case.
     */
    private static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs) {
            // Comparing without case first keeps "beta" between "Alpha" and "Gamma" instead of
            // after every capitalised word.
            int res = lhs.compareToIgnoreCase(rhs);

            return res == 0 ? lhs.compareTo(rhs) : res;
        }
    };

    @ColorRes(android.R.color.darker_gray)
    int darkGrayColor;

    @Bean
    AccessManager mAccessManager;

    /**
     * Host fragment; actions from list choices and the photo button are forwarded to it only when
     * it is an AttributeViewDialog.
     */
    private Fragment mFragment;

    @StringRes(R.string.input_error)
    String mInputError;

    @Bean
    MapPostDataLoader mLoader;

    /**
     * Object group whose definition map supplies the tables in object view; it is set together
     * with mObjectGroupObject.
     */
    ObjectGroupNew mObjectGroup;

    ObjectNew mObjectGroupObject;

    /**
     * Adapter over mValues, used by every related and split block; it is created once by
     * initializeValuesProvider and then reused on each rebuild.
     */
    private DefaultValuesAdapter mProvider;

    @Bean
    StatusChangeDialogManager mStatusChangeDialogManager;

    @Bean
    StatusGroupManager mStatusGroupManager;

    @Bean
    TableManager mTableManager;

    @StringRes(R.string.take_picture)
    String mTakePicture;

    private Task mTask;

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    UserManager mUserManager;

    @Bean
    UserSettingsManager mUserSettingsManager;

    @Bean
    UserTimeZone mUserTimeZone;

    /**
     * Values shared by related blocks; initializeValuesProvider appends the rows queried for each
     * relationship into it, and setFilePathForRow updates it next to the task's own values.
     */
    private Values mValues;

    @Bean
    ValuesDataSource mValuesDataSource;

    /**
     * Once set by the object overload of setParameters, buildAttributes takes the object-group
     * path even if a task is also set.
     */
    public boolean forObjectView = false;

    /**
     * Block layout per table id, remembered only for blocks that were added to the view, so that
     * marked blocks can be removed after the build.
     */
    private Map<Integer, LinearLayout> mAttributeBlocks = new HashMap<>();

    /**
     * Table ids whose blocks setupRemoveAttributeBlocks marked for hiding; buildAttributes removes
     * them only after every table has been built.
     */
    private List<Integer> mRemoveAttributeBlocks = new ArrayList<>();

    /**
     * Row ids created with the add block button; the referenced-list picker opens only for these
     * rows, or when no row id is given.
     */
    private final Set<String> mAddedRows = new HashSet<>();

    /**
     * Latest list button per column group id, held weakly so that clickOn can open a picker
     * without keeping discarded views alive.
     */
    private final Map<String, WeakReference<Button>> mListButtonMap = new HashMap<>();

    /**
     * Column group ids, column keys or ALL that the current user may edit;
     * ColumnGroupEditablePredicate reads it when each control is created.
     */
    private final Set<String> mEditable = new HashSet<>();

    /**
     * Edit rights passed in with the task; when true, initializeEditableAttributes grants ALL.
     */
    private boolean mRights = false;

    /**
     * Time values are stored as seconds of the day and shown through GMT instants, so that no
     * local offset shifts them; 3600 is shown as 01:00 on every device.
     */
    private final TimeZone mTimeZone = TimeZone.getTimeZone("GMT");

    public AttributeView(final Context context) {
        super(context);
    }

    public AttributeView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the view in task mode: the task supplies its type's tables and values, pValues feeds
     * related blocks, and pRights can grant editing of everything.
     */
    public void setParameters(final Task pTask, final Values pValues, final boolean pRights) {
        mTask = pTask;
        mValues = pValues;
        mRights = pRights;
    }

    /**
     * Puts the view in object mode; the group's definition supplies the tables and the object
     * supplies the row values.
     */
    public void setParameters(final ObjectGroupNew pObjGroup, final ObjectNew pObjGroupObject) {
        mObjectGroup = pObjGroup;
        mObjectGroupObject = pObjGroupObject;
        forObjectView = true;
    }

    public ObjectNew getEditObject() {
        return mObjectGroupObject;
    }

    public void setFragment(final Fragment pFragment) {
        mFragment = pFragment;
    }

    /**
     * Rebuilds with every column group and with related tables shown; returns whether any block
     * had values to show.
     */
    public boolean buildAttributes() {
        return buildAttributes(ImmutableSet.<String>of(), true);
    }

    /**
     * An empty set of ids selects every table; otherwise the table qualifies when one of the
     * trimmed ids, such as " 7" read as 7, is a key of its columnGroups. An id that is not a
     * number makes parseInt throw.
     */
    private boolean tableContainsAttributesToDisplay(final Set<String> columnGroups, final Table pTable) {
        boolean result = columnGroups.isEmpty();

        for (final String groupString : columnGroups) {
            final Integer id = Integer.parseInt(groupString.trim());

            if (pTable.columnGroups != null && pTable.columnGroups.containsKey(id)) {

                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Clears and rebuilds the whole form. pColumnGroups limits the groups shown (empty means all)
     * and pDisplayRelationships adds related table blocks. When neither a task nor an object group
     * is set, the view is left empty and false is returned.
     */
    public boolean buildAttributes(final Set<String> pColumnGroups, final boolean pDisplayRelationships) {
        // Every rebuild starts from an empty view; the add, remove and signature handlers rely on
        // this by calling buildAttributes again after they change the values.
        removeAllViews();

        boolean valuesExists = false;

        if (mTask != null && !forObjectView) {
            // The provider must exist before blocks are built because related blocks read
            // mProvider, and editability must be known because each control sets its enabled state
            // when it is created.
            initializeValuesProvider();

            initializeEditableAttributes();

            try {

                final TaskValuesAdapter valuesAdapter = new TaskValuesAdapter(mTask);

                final List<Table> tables = mTableManager.getByTaskType(mTask.getTypeId());

                for (final Table table : tables) {
                    // Tables with none of the requested groups produce no block at all.
                    if (!tableContainsAttributesToDisplay(pColumnGroups, table)) {
                        continue;
                    }

                    // The OR means the result is true as soon as any single table shows values.
                    valuesExists |= buildTableBlock(table, valuesAdapter, pColumnGroups, pDisplayRelationships);
                }
            }
            catch (final IOException e) {
                Log.e(TAG, "Error", e);
            }

            // Removal runs last because the ids are collected while list buttons are set up during
            // the build; removeView is given the block remembered for each id, and any failure for
            // one id is logged and does not stop the others.
            for (int i = 0; i < mRemoveAttributeBlocks.size(); i++) {
                try {
                    final Integer blockId = mRemoveAttributeBlocks.get(i);
                    final LinearLayout layout = mAttributeBlocks.get(blockId);
                    removeView(layout);
                }
                catch (final Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        else if (forObjectView) {
            initializeValuesProvider();

            initializeEditableAttributes();

            final ObjectNewValuesAdapter valuesAdapter = new ObjectNewValuesAdapter(mObjectGroupObject);

            // Each entry of the definition map becomes a transient Table carrying the id, column
            // groups and name, so the block code below can be shared with task mode.
            for (final String classId : mObjectGroup.definition.definition.keySet()) {

                final Table table = new Table();

                final ObjectGroupAttributeGroup value = mObjectGroup.definition.definition.get(classId);

                table.id = Integer.parseInt(value.id);
                table.columnGroups = value.columnGroups;
                table.name = value.name;

                // A table that fails to build is logged and skipped, so the remaining tables are
                // still tried.
                try {
                    valuesExists = buildTableBlock(table, valuesAdapter, pColumnGroups, pDisplayRelationships);
                }
                catch (final Exception e) {
                    Log.e(TAG, "Error", e);
                }
            }
        }

        return valuesExists;
    }

    /**
     * Builds the root block for pTable and, when relationships are shown, a block for each related
     * table, or one block per split value when a referenced table has a split column with list
     * values. The result reflects only the root block.
     */
    private boolean buildTableBlock(final Table pTable, final ValuesAdapter pValuesAdapter, final Set<String> pColumnGroups,
            final boolean pDisplayRelationships) throws IOException {
        final String rootTableId;
        String firstRowId;

        boolean valuesExists;

        rootTableId = String.valueOf(pTable.id);

        // The root block reads from the caller's adapter, with no default values and an empty
        // filter, so all of its rows are shown.
        final BlockContext rootContext =
                new BlockContext(pTable, pColumnGroups, pValuesAdapter, pDisplayRelationships, null,
                        ArrayListMultimap.<Column, String>create(), rootTableId);

        valuesExists = buildBlock(rootContext);

        final Values currentTaskValues = pValuesAdapter.getValues();

        // The related blocks hang off the first row of the root table; if the table has no rows,
        // "1" is used.
        firstRowId = Iterables.getFirst(currentTaskValues.getRows(pTable.id), "1");

        if (pDisplayRelationships && !Strings.isNullOrEmpty(firstRowId)) {

            Multimap<String, String> defaultValues = HashMultimap.create();

            defaultValues.put(rootTableId, firstRowId);

            for (final Column column : pTable.getReferences()) {

                List<String> values =
                        currentTaskValues.getColumnGroupValueMap(rootTableId, firstRowId).getValues(column);

                if (values == null) {
                    values = Lists.newArrayList();
                }

                defaultValues.putAll(column.referencedTableId, values);
            }

            if (pTable.relationships != null) {
                // Each relationship names a related table and the column in it that links back to
                // the root row.
                for (final Relationship relationship : pTable.relationships) {
                    final Table table = mTableManager.getTable(relationship.tableId);

                    boolean splitByListFound = false;
                    final Multimap<String, String> splitDefaultValues = ArrayListMultimap.create();

                    // A new row added in a related block gets firstRowId in its link column, so it
                    // is tied to the displayed root row.
                    splitDefaultValues.put(relationship.columnId, firstRowId);

                    for (final Column column : table.getReferences()) {
                        final Table referencedTable = mTableManager.getTable(column.referencedTableId);

                        final Column splitFeederColumn = referencedTable.getSplitColumn();

                        // A referenced table whose split column has list values turns this related
                        // table into one block per list entry; for example, list values
                        // {"A":"North","B":"South"} give two blocks titled North and South.
                        if (splitFeederColumn != null && splitFeederColumn.listValues != null) {
                            splitByListFound = true;

                            for (final String splitValue : splitFeederColumn.listValues.keySet()) {

                                try {

                                    // A clone is used so that renaming a block does not rename the
                                    // shared Table held by the manager.
                                    Table cloned = (Table) table.clone();

                                    cloned.name = splitFeederColumn.listValues.get(splitValue);

                                    // The filter starts with split column equals splitValue and is
                                    // applied to the referenced table's rows to find those that
                                    // carry this split value.
                                    final Multimap<Column, String> filter = ArrayListMultimap.create();

                                    filter.put(splitFeederColumn, splitValue);

                                    final Values values = mValuesDataSource.getByTable(column.referencedTableId);

                                    final Set<String> splitRowId =
                                            values.filter(referencedTable, filter).getRows(column.referencedTableId);

                                    // The reference column is then restricted to those referenced
                                    // rows, so the block only lists related rows that point at a
                                    // row of this split value.
                                    filter.putAll(column, splitRowId);

                                    final Multimap<String, String> splitDefaults =
                                            ArrayListMultimap.create(splitDefaultValues);

                                    // New rows in this block default their reference column to the
                                    // first matching referenced row, or to an empty string when
                                    // none match.
                                    splitDefaults.put(String.valueOf(column.id), Iterables.getFirst(splitRowId, ""));

                                    // Split blocks show every column group (null) and read from
                                    // mProvider, so they see the related rows appended into
                                    // mValues.
                                    final BlockContext splitContext =
                                            new BlockContext(cloned, null, mProvider, true, splitDefaults, filter, rootTableId);

                                    buildBlock(splitContext);

                                }
                                catch (final CloneNotSupportedException e) {
                                    Log.e(TAG, "Error", e);
                                }
                            }
                        }
                    }

                    // Without a split, a related table gets a single block over mProvider,
                    // filtered by nothing.
                    if (!splitByListFound) {
                        final BlockContext relatedContext =
                                new BlockContext(table, null, mProvider, true, splitDefaultValues,
                                        ArrayListMultimap.<Column, String>create(), rootTableId);

                        buildBlock(relatedContext);
                    }
                }
            }
        }

        return valuesExists;
    }

    /**
     * Runs its work once: the first call with mValues set queries, for every task-type table with
     * relationships, the related rows linked to the table's first row and appends them into
     * mValues.
     */
    private void initializeValuesProvider() {
        if (mValues != null && mProvider == null) {
            try {
                final List<Table> tables = mTableManager.getByTaskType(mTask.getTypeId());

                for (final Table table : tables) {
                    if (table.relationships != null) {
                        // An empty id is used when the task has no row in this table.
                        final String rowId = Iterables.getFirst(mTask.getValues().getRows(table.id), "");

                        final Multimap<String, String> defaultValues = HashMultimap.create();

                        defaultValues.put(String.valueOf(table.id), rowId);

                        for (final Relationship relationship : table.relationships) {
                            // The query is keyed by the root table id and that row id, so it
                            // returns the related rows linked to that one root row.
                            final Values queryValues = mValuesDataSource.query(relationship.tableId, defaultValues);

                            mValues.append(queryValues);
                        }
                    }
                }
            }
            catch (final Exception e) {
                Log.e(TAG, "Error", e);
            }
            finally {
                // The provider is created even when a query fails, so related blocks still have an
                // adapter, possibly without the failed rows.
                mProvider = new DefaultValuesAdapter(mValues);
            }
        }
    }

    /**
     * Bulk update permission or the rights flag makes every group editable; otherwise a
     * change-status permission allows only the attributes the status group manager lists for the
     * task. With neither, nothing is added, and only groups matched by earlier entries stay
     * editable.
     */
    private void initializeEditableAttributes() {
        if (mAccessManager.can("task/bulk_update") || mRights) {
            mEditable.add(ALL);
        }
        else if (mAccessManager.can("task/change_status")) {
            mEditable.addAll(mStatusGroupManager.getAllStatusChangeAttributes(mTask));
        }
    }

    /**
     * Assembles a block (title, optional add button, rows) and adds it to this view only when
     * createBlockValues reports values, so empty blocks are built and then dropped.
     */
    private boolean buildBlock(final BlockContext context) {
        final LinearLayout blockLayout = createBlockLayout();

        createBlockTitle(context, blockLayout);

        createAddBlockButton(context, blockLayout);

        boolean valuesExist = createBlockValues(context, blockLayout);

        if (valuesExist) {
            addView(blockLayout);

            // A later block with the same table id replaces the earlier entry, so hiding by id
            // removes the block recorded last.
            mAttributeBlocks.put(context.table.id, blockLayout);
        }

        return valuesExist;
    }

    /**
     * Repeatable tables ("1") start as showable so that a block with no rows still appears with
     * its add button; otherwise at least one row must exist. Each row ANDs into the result, so one
     * row that displays no group makes the whole block report false.
     */
    private boolean createBlockValues(final BlockContext context, final LinearLayout blockLayout) {
        boolean addRemove = "1".equals(context.table.repeatable);
        boolean valuesExists = true;

        final Values values = context.valuesAdapter.getValues();

        // The return value is ignored, so this call matters only for its effect on the shared
        // values before the rows are read.
        values.filter(context.table, context.filter);

        final Set<String> rows = getRows(context, values);
        for (final String entity : rows) {

            valuesExists &= addRow(blockLayout, entity, context);
            // Any row at all makes the block eligible, whatever its table's repeatable flag.
            addRemove = true;
        }

        if (!addRemove) {
            valuesExists = false;
        }

        return valuesExists;
    }

    /**
     * A non-repeatable table ("0") without rows gets one empty row inserted into the shared
     * values, so it always shows one row to fill in; other repeatable codes do not get a row
     * inserted.
     */
    private Set<String> getRows(final BlockContext context, final Values values) {
        Set<String> rows = values.getRows(context.table.id);

        if (rows.isEmpty() && "0".equals(context.table.repeatable)) {
            // The insert writes into the adapter's values, so the new empty row stays in the task
            // or object values after this view is gone.
            values.addRow(context.table.id, new ColumnGroupValueMap());

            // Get the rows again.
            rows = values.getRows(context.table.id);
        }
        return rows;
    }

    private void createAddBlockButton(final BlockContext context, final LinearLayout blockLayout) {
        if ("1".equals(context.table.repeatable)) {
            addAddBlockButton(blockLayout, context);
        }
    }

    /**
     * Full-width title bar with the table name; the layout sizes -1 and -2 are MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private void createBlockTitle(final BlockContext context, final LinearLayout blockLayout) {
        final TextView title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 0));
        title.setGravity(Gravity.CENTER);
        title.setText(context.table.name);
        title.setTextSize(20);
        final int padding = Utils.convertDpToPixel(5, getContext());
        title.setPadding(0, padding, 0, padding);
        title.setTextColor(Color.BLACK);
        title.setBackgroundColor(darkGrayColor);
        blockLayout.addView(title);
    }

    private LinearLayout createBlockLayout() {
        final LinearLayout blockLayout = new LinearLayout(getContext());
        blockLayout.setLayoutParams(new LayoutParams(-1, -2));
        blockLayout.setPadding(0, 0, 0, 0);
        blockLayout.setOrientation(LinearLayout.VERTICAL);
        blockLayout.setBackgroundResource(R.drawable.border);
        return blockLayout;
    }

    /**
     * On click, builds a complete new row, with one map per column group and one value per column,
     * appends it to the block's values, and rebuilds the form with the same group filter and
     * relationship flag.
     */
    private void addAddBlockButton(final LinearLayout layout, final BlockContext pContext) {
        final Button btnAdd = new Button(getContext());
        btnAdd.setText(R.string.attribute_add_block);
        final int width = Utils.convertDpToPixel(BUTTON_WIDTH, layout.getContext());
        btnAdd.setLayoutParams(new LinearLayout.LayoutParams(width, -2));
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final ColumnGroupValueMap values = new ColumnGroupValueMap();

                for (final ColumnGroup group : pContext.table.columnGroups.values()) {
                    final ColumnValueMap columnValues = new ColumnValueMap();
                    values.put(String.valueOf(group.id), columnValues);

                    for (final Column column : group.columns.values()) {

                        final String key = String.valueOf(column.id);

                        // Defaults from the block context, keyed by column id as text, take
                        // priority; for example, a split block fills its link and reference
                        // columns this way.
                        if (pContext.defaultValues != null && pContext.defaultValues.containsKey(key)) {

                            final List<String> defaultColumnValues = Lists.newArrayList(pContext.defaultValues.get(key));

                            columnValues.setValues(column, defaultColumnValues);
                        }
                        else {

                            // Without a context default, the column's own default value is used,
                            // or an empty string so that every column has an entry.
                            columnValues.setValue(column, column.defaultValue == null ? "" : column.defaultValue);
                        }
                    }
                }

                // addRow returns the id of the new row, which is then recorded so its reference
                // lists can still be chosen.
                final String entity = pContext.valuesAdapter.getValues().addRow(pContext.table.id, values);

                Log.v(TAG, values.toString());

                mAddedRows.add(entity);

                // The rebuild is what makes the new row appear; nothing is added to the existing
                // views directly.
                buildAttributes(pContext.columnGroups, pContext.displayRelationships);
            }

        });

        // Rows can be added only when at least one of the table's column groups is editable for
        // this user.
        btnAdd.setEnabled(Iterables.any(pContext.table.columnGroups.values(), new ColumnGroupEditablePredicate()));

        layout.addView(btnAdd);
    }

    /**
     * Adds a button above a row that deletes that row from the block's values and rebuilds the
     * form; it is enabled under the same rule as the add button.
     */
    private void addRemoveBlockButton(final ViewGroup layout, final String entity, final BlockContext pContext) {
        final Button btn = new Button(getContext());
        final int width = Utils.convertDpToPixel(BUTTON_WIDTH, layout.getContext());
        btn.setLayoutParams(new LinearLayout.LayoutParams(width, -2));
        btn.setText(R.string.attribute_remove_block);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                pContext.valuesAdapter.getValues().deleteRow(String.valueOf(pContext.table.id), entity);
                buildAttributes(pContext.columnGroups, pContext.displayRelationships);
            }

        });

        btn.setEnabled(Iterables.any(pContext.table.columnGroups.values(), new ColumnGroupEditablePredicate()));

        layout.addView(btn);
    }

    /**
     * The remove button goes into the block layout before the row's controls, so it appears
     * directly above them, and it is added even when the row itself shows nothing.
     */
    private boolean addRow(final ViewGroup blockLayout, final String entity, final BlockContext context) {
        final LinearLayout controlsLayout = createControlsLayout();

        createRemoveBlockButton(blockLayout, entity, context);

        boolean valuesExists = createControlsForRow(controlsLayout, entity, context);

        if (valuesExists) {
            blockLayout.addView(controlsLayout);
        }

        return valuesExists;
    }

    /**
     * Adds a view for each column group of the row that passes the block's group filter (null or
     * empty means all) and returns whether any group was added. A photo group controlled by a user
     * setting may follow, but it does not count towards the result.
     */
    private boolean createControlsForRow(final LinearLayout controlsLayout, final String entity, final BlockContext context) {
        boolean valuesExists = false;
        final ColumnGroupValueMap values =
                context.valuesAdapter.getValues().getColumnGroupValueMap(String.valueOf(context.table.id), entity);

        // Groups are shown in their natural order, which makes the layout stable whatever the
        // iteration order of the table's group map.
        final List<ColumnGroup> columnGroups = Ordering.natural().immutableSortedCopy(context.table.columnGroups.values());

        for (final ColumnGroup group : columnGroups) {

            if (context.columnGroups == null || context.columnGroups.isEmpty()
                    || context.columnGroups.contains(String.valueOf(group.id))) {

                controlsLayout.addView(createColumnGroup(group, entity, values, context));

                valuesExists = true;
            }
        }

        // PHOTO BLOCK
        final Settings settings = mUserSettingsManager.getCurrentUserSettings();

        // When the current user's settings enable the attribute photo button, a synthetic group
        // holding one PHOTO column is added to every row; it has no backing table data.
        if (settings != null && settings.userSettings.buttonSettings.attributeViewPhotoButton == 1) {
            final ColumnGroup group = new ColumnGroup();

            final Column column = new Column();
            // The synthetic column and group both use Integer.MAX_VALUE - 1 as their id, which
            // also becomes the button's view id.
            column.id = Integer.MAX_VALUE - 1;
            column.name = mTakePicture;
            column.uiCode = "PHOTO";
            column.columnGroup = group;

            group.id = Integer.MAX_VALUE - 1;
            group.uiCode = "SIMPLE";
            group.columns = ImmutableMap.of(column.uiCode, column);

            controlsLayout.addView(createColumnGroup(group, entity, values, context));
        }

        return valuesExists;
    }

    private void createRemoveBlockButton(final ViewGroup blockLayout, final String entity, final BlockContext context) {
        if ("1".equals(context.table.repeatable)) {
            addRemoveBlockButton(blockLayout, entity, context);
        }
    }

    private LinearLayout createControlsLayout() {
        final LinearLayout controlsLayout = new LinearLayout(getContext());
        final LinearLayout.LayoutParams rowParams = new LayoutParams(-1, -2);
        final int rowMargin = Utils.convertDpToPixel(5, getContext());
        rowParams.setMargins(rowMargin, rowMargin, rowMargin, rowMargin);
        controlsLayout.setLayoutParams(rowParams);
        controlsLayout.setPadding(0, 0, 0, 0);
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setBackgroundResource(R.drawable.border);
        return controlsLayout;
    }

    /**
     * Wraps one column group in a vertical layout and picks its rendering by uiCode: time window,
     * duration and signature have their own layouts, and any other code shows one labelled control
     * per column.
     */
    private View createColumnGroup(final ColumnGroup pColumnGroup, final String pRowId, final ColumnGroupValueMap values, final BlockContext pContext) {
        final LinearLayout controlGroupLayout = new LinearLayout(getContext());

        controlGroupLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        controlGroupLayout.setOrientation(LinearLayout.VERTICAL);

        final ColumnValueMap columnValues = values.get(String.valueOf(pColumnGroup.id));

        // Makes sure the group's value map exists before controls are created, so their listeners
        // have a map to write edits into.
        if (columnValues == null) {
            values.put(String.valueOf(pColumnGroup.id), new ColumnValueMap());
        }

        String uiCode = pColumnGroup.uiCode;

        switch (uiCode) {
            case "TIME_WINDOW":
                controlGroupLayout.addView(createTimeWindowControlGroup(pColumnGroup, values.get(String.valueOf(pColumnGroup.id))));
                break;

            case "DURATION":
                controlGroupLayout.addView(createDurationControlGroup(pColumnGroup, values.get(String.valueOf(pColumnGroup.id))));
                break;

            case "SIGNATURE":
                controlGroupLayout.addView(createSignatureControlGroup(pColumnGroup, values.get(String.valueOf(pColumnGroup.id)), pRowId));
                break;

            default:
                addGeneralControlGroup(controlGroupLayout, pColumnGroup, pRowId, values, pContext);
                break;
        }

        // Disables the whole group layout when the group is not editable; the child controls also
        // set their own enabled state.
        controlGroupLayout.setEnabled(new ColumnGroupEditablePredicate().apply(pColumnGroup));

        return controlGroupLayout;
    }

    /**
     * Shows the group name as a label and, using only the group's first column, a view button and
     * an add button; a group without columns gets the label alone.
     */
    private View createSignatureControlGroup(final ColumnGroup pColumnGroup, final ColumnValueMap pColumnValues, final String pRowId) {
        final LinearLayout columnLayout = createColumnLayout();

        columnLayout.addView(createLabel(pColumnGroup.name));

        final LinearLayout controlLayout = addControlLayout();

        final Column firstColumn = Iterables.getFirst(pColumnGroup.columns.values(), null);

        if (firstColumn != null) {
            addSignatureControl(controlLayout, firstColumn, pColumnValues, pRowId);
        }

        columnLayout.addView(controlLayout);

        return columnLayout;
    }

    /**
     * The stored value of the column is the image path or hash; the view button opens it, and the
     * add button starts a new capture for this row.
     */
    private void addSignatureControl(final LinearLayout controlLayout, final Column pColumn, final ColumnValueMap pColumnValues, final String pRowId) {
        final String path = pColumnValues.getValue(pColumn);

        final Button viewButton = createSignatureViewButton(controlLayout, path);
        viewButton.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        final Button addSignatureButton = createAddSignatureButton(controlLayout, pColumn, pRowId);
        addSignatureButton.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));
    }

    private Button createAddSignatureButton(final LinearLayout pControlLayout, final Column pColumn, final String pRowId) {
        final Button addSignatureButton = new Button(getContext());
        addSignatureButton.setText(R.string.signature_add);
        addSignatureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The column path and row id travel in the intent so that signatureCaptured can
                // find the same cell once the result comes back.
                getCaptureSignatureActivityBuilder().extra(COLUMN_PATH_EXTRA, pColumn.getPath()).extra(ROW_EXTRA, pRowId).executor(false).needName(false)
                        .startForResult(SIGNATURE_CAPTURE_REQUEST_CODE);
            }

        });

        pControlLayout.addView(addSignatureButton);

        return addSignatureButton;
    }

    /**
     * When a fragment tagged "TaskEditDetailsFragment" is present, the capture is started from it
     * so that fragment receives the result; otherwise it is started from the context.
     */
    private CaptureSignatureActivity_.IntentBuilder_ getCaptureSignatureActivityBuilder() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("TaskEditDetailsFragment");

        return fragment == null ? CaptureSignatureActivity_.intent(getContext()) : CaptureSignatureActivity_.intent(fragment);
    }

    /**
     * Requires the view's context to be a FragmentActivity; the fragment manager lookups and
     * dialogs here use this cast.
     */
    private FragmentActivity getActivity() {
        return (FragmentActivity) getContext();
    }

    private Button createSignatureViewButton(final LinearLayout controlLayout, final String path) {
        final Button viewButton = new Button(getContext());
        viewButton.setText(R.string.signature_view);

        // With no stored path the button is disabled and tagged with an empty string, so the click
        // handler always has a tag to read.
        if (Strings.isNullOrEmpty(path)) {
            viewButton.setEnabled(false);
            viewButton.setTag("");
        }
        else {
            viewButton.setTag(path);
        }

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the stored path, which is passed on as the hash of the image to
                // show full screen.
                final String hash = v.getTag().toString();
                FullScreenImage_.intent(getContext()).hash(hash).start();
            }
        });

        controlLayout.addView(viewButton);

        return viewButton;
    }

    /**
     * Adds one labelled control per column in map order; columns for which addColumn returns null,
     * such as hidden ones, are left out.
     */
    private void addGeneralControlGroup(final LinearLayout controlGroupLayout, final ColumnGroup pColumnGroup, final String pEntity,
            final ColumnGroupValueMap pValues, final BlockContext pContext) {

        for (final Column column : pColumnGroup.columns.values()) {

            final View view = addColumn(column, pEntity, pValues, pContext);

            if (view != null) {
                controlGroupLayout.addView(view);
            }
        }
    }

    /**
     * A duration is a single time-of-day button with seconds, built from the first column only;
     * the label is put to its left.
     */
    private View createDurationControlGroup(final ColumnGroup pColumnGroup, final ColumnValueMap pColumnValues) {
        final LinearLayout controlLayout = addControlLayout();

        final Column firstColumn = Iterables.getFirst(pColumnGroup.columns.values(), null);

        if (firstColumn != null) {
            controlLayout.addView(createTimeColumn(firstColumn, pColumnValues, true));
        }

        final LinearLayout columnLayout = createColumnLayout();
        columnLayout.addView(createLabel(pColumnGroup.name));
        columnLayout.addView(controlLayout);

        return columnLayout;
    }

    /**
     * A time window shows one hour-and-minute button per column, such as a start and an end, side
     * by side after the group label.
     */
    private View createTimeWindowControlGroup(final ColumnGroup pColumnGroup, final ColumnValueMap pColumnValues) {
        final LinearLayout columnLayout = createColumnLayout();

        columnLayout.addView(createLabel(pColumnGroup.name));

        final LinearLayout controlLayout = addControlLayout();

        for (final Column column : pColumnGroup.columns.values()) {
            controlLayout.addView(createTimeColumn(column, pColumnValues, false));
        }

        columnLayout.addView(controlLayout);

        return columnLayout;
    }

    /**
     * Horizontal holder for controls, sized by CONTROL_WEIGHT so it sits beside a label in a row.
     */
    private LinearLayout addControlLayout() {
        final LinearLayout controlLayout = new LinearLayout(getContext());

        controlLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, CONTROL_WEIGHT));
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        return controlLayout;
    }

    /**
     * Shows a stored count of seconds as a clock time and, on click, opens a picker (with seconds
     * for durations, without for time windows) whose result is stored back as seconds.
     */
    private Button createTimeColumn(final Column pColumn, final ColumnValueMap pValues, final boolean pShowSeconds) {

        final String value = pValues.getValue(pColumn);

        long millis = 0;

        try {
            // A null or non-numeric value leaves millis at 0, so the button shows 00:00; "3725"
            // gives 3725000 ms, shown as 01:02:05.
            millis = Integer.valueOf(value) * 1000L;
        }
        catch (final NumberFormatException e) {
        }

        final DateTime time = DateTime.forInstant(millis, mTimeZone);

        final String format = pShowSeconds ? HOUR_MINUTE_SECOND_FORMAT : HOUR_MINUTE_FORMAT;

        final Button button = new Button(getContext());
        button.setId(pColumn.id);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        button.setText(time.format(format));
        // The tag keeps the current time so the picker opens on the last chosen value rather than
        // the one shown when the form was built.
        button.setTag(time);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View pV) {
                final DateTime d = (DateTime) pV.getTag();
                final DialogFragment dialog;

                if (pShowSeconds) {
                    final FullTimePickerFragment fullTimePickerFragment = FullTimePickerFragment_.builder().build();
                    fullTimePickerFragment.setDate(d);
                    fullTimePickerFragment.setListener(new MyTimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hours, int minutes, int seconds) {
                            // Choosing 1 h 2 min 5 s stores 1*3600 + 2*60 + 5 = 3725 and updates
                            // both the tag and the button text.
                            DateTime newDate = DateTime.forTimeOnly(hours, minutes, seconds, 0);
                            pV.setTag(newDate);
                            button.setText(newDate.format(format));
                            setColumnValue(pColumn, pValues, String.valueOf(hours * 60 * 60 + minutes * 60 + seconds));
                        }
                    });
                    dialog = fullTimePickerFragment;
                } else {
                    final TimePickerFragment timePickerFragment = TimePickerFragment_.builder().build();
                    timePickerFragment.setDate(d);
                    timePickerFragment.setListener(new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(android.widget.TimePicker view, int hours, int minutes) {
                            DateTime newDate = DateTime.forTimeOnly(hours, minutes, 0, 0);
                            pV.setTag(newDate);
                            button.setText(newDate.format(format));
                            // The minute picker always stores whole minutes; 9:30 becomes 34200.
                            setColumnValue(pColumn, pValues, String.valueOf(hours * 60 * 60 + minutes * 60));
                        }
                    });
                    dialog = timePickerFragment;
                }

                // The picker is shown through the activity's fragment manager, which needs a
                // FragmentActivity context.
                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "TimePicker");
            }

        });

        button.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        return button;
    }

    /**
     * Every control edit goes through here, so a stored change always refreshes the task's updated
     * date as well.
     */
    private void setColumnValue(final Column column, final ColumnValueMap pValues, final String value) {
        pValues.setValue(column, value);

        updateTaskUpdatedDate();
    }

    /**
     * Without a task, as in pure object view, only the value is stored and no date is set.
     */
    private void updateTaskUpdatedDate() {
        if (mTask != null) {
            final DateTime now = DateTime.now(mUserTimeZone.getTimeZoneObject());
            mTask.setUpdatedDate(now.format("YYYY-MM-DD hh:mm:ss"));
        }
    }

    /**
     * Labels the control with the name of the column's group, not the column.
     */
    private View addColumn(final Column pColumn, final String pEntity, final ColumnGroupValueMap pValues, final BlockContext pContext) {
        return addColumn(pColumn.columnGroup.name, pColumn, pEntity, pValues, pContext);
    }

    /**
     * Returns the labelled row for one column, or null when the column is hidden or is a reference
     * back to the block's root table.
     */
    private View addColumn(final String pName, final Column pColumn, final String pEntity, final ColumnGroupValueMap pValues, final BlockContext pContext) {

        final ColumnValueMap columnValues = getColumnValueMap(pColumn, pValues);

        if ("ValueReference".equals(pColumn.dataFieldName)) {
            // A related block's link back to the root table is not shown, because its value is
            // fixed by the defaults of the block.
            if (pContext.rootTableId.equals(pColumn.referencedTableId)) {
                return null;
            }
            final LinearLayout columnLayout = createColumnLayout();
            columnLayout.addView(createLabel(pName));
            columnLayout.addView(addReferencedList(pColumn, pEntity, columnValues));
            return columnLayout;
        }

        if ("HIDDEN".equals(pColumn.uiCode)) {
            return null;
        }

        final LinearLayout columnLayout = createColumnLayout();
        columnLayout.addView(createLabel(pName));

        // Unknown or unlisted uiCodes fall back to a free text field, which also takes the
        // validation code and regex of the column.
        switch (pColumn.uiCode) {

            case "CHECKBOX":
            case "YES_NO":
                columnLayout.addView(createCheckBox(pColumn, columnValues));
                break;

            case "LIST":
            case "DROPDOWN":
                columnLayout.addView(createListView(pColumn, columnValues));
                break;

            case "RADIOBUTTON":
                columnLayout.addView(createRadioButton(pColumn, columnValues));
                break;

            case "PHOTO":
                columnLayout.addView(createPhotoButton(pColumn));
                break;

            case "TEXTLIST":
                columnLayout.addView(createTextList(pColumn, columnValues));
                break;

            case "FLOATLIST":
                columnLayout.addView(createFloatList(pColumn, columnValues));
                break;

            default:
                columnLayout.addView(createEditText(pColumn, columnValues));
                break;
        }

        return columnLayout;
    }

    /**
     * Splits a combined "text label" value into an editable text part and a chosen list key. Both
     * parts write through linked wrapper maps, which store the joined "<text> <label>" back into
     * the row.
     */
    private View createTextList(final Column pColumn, final ColumnValueMap pValues) {

        final String value = pValues.getValue(pColumn);

        final LinearLayout controlLayout = addControlLayout();

        // Each wrapper reads the other's current part when it writes, so they must be linked to
        // each other before any setValue call.
        final EditColumnValueMap editValueMap = new EditColumnValueMap(pValues);
        final ListColumnValueMap listValueMap = new ListColumnValueMap(pValues);

        editValueMap.setListColumnValueMap(listValueMap);
        listValueMap.setEditColumnValueMap(editValueMap);

        // The first list label found inside the stored value selects that key and is cut out of
        // the text; with value "12 m" and label "m" under key "1", the text becomes "12 " and the
        // key "1".
        if (!Strings.isNullOrEmpty(value)) {
            for (final Entry<String, String> entry : pColumn.listValues.entrySet()) {
                if (value.contains(entry.getValue())) {
                    editValueMap.setValue(pColumn, value.replace(entry.getValue(), ""));
                    listValueMap.setValue(pColumn, entry.getKey());
                    break;
                }
            }
        }

        controlLayout.addView(createEditText(pColumn, editValueMap));
        controlLayout.addView(createListView(pColumn, listValueMap));

        return controlLayout;
    }

    /**
     * Marks the shared Column as FLOAT so the text part accepts signed decimals; the change stays
     * on the column object for later builds too.
     */
    private View createFloatList(final Column pColumn, final ColumnValueMap pValues) {
        pColumn.validationCode = "FLOAT";

        return createTextList(pColumn, pValues);
    }

    /**
     * Camera button that enqueues ACTION_PHOTO for the host and stamps the task date; the photo
     * itself is handled by the host.
     */
    private View createPhotoButton(final Column pColumn) {
        final LinearLayout controlLayout = addControlLayout();

        final ImageButton imageButton = new ImageButton(getContext());
        imageButton.setId(pColumn.id);
        imageButton.setImageResource(R.drawable.ic_action_camera);
        controlLayout.addView(imageButton);
        imageButton.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View pArg0) {
                enqueueAction(ACTION_PHOTO);
                updateTaskUpdatedDate();
            }
        });

        imageButton.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        return controlLayout;
    }

    private View createRadioButton(final Column pColumn, final ColumnValueMap pValues) {
        final RadioGroup radioGroup = createRadioGroup(pColumn, pValues);

        final LinearLayout layout = addControlLayout();

        layout.addView(radioGroup);

        return layout;
    }

    /**
     * Builds one radio button per list entry, checking the one whose key equals the stored value,
     * and stores the key of the button the user checks.
     */
    @NonNull
    private RadioGroup createRadioGroup(final Column pColumn, final ColumnValueMap pValues) {
        final RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setId(pColumn.id);
        radioGroup.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        if (pColumn.listValues != null) {
            final String value = pValues.getValue(pColumn);

            final List<Entry<String, String>> listValues = pColumn.listValues.entrySet().asList();

            // The entries are read in the list map's order, and the indexes here are the ones the
            // listener uses to map a button back to its entry.
            for (int i = 0, size = listValues.size(); i < size; i++) {
                final Entry<String, String> entry = listValues.get(i);

                final RadioButton radioButton = new RadioButton(getContext());

                radioButton.setText(entry.getValue());
                // The button id encodes the entry index, decoded again in the listener below.
                radioButton.setId(i * 1000);

                radioButton.setChecked(entry.getKey().equals(value));

                radioGroup.addView(radioButton);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Dividing the checked id by 1000 recovers the index: id 2000 gives entry 2,
                    // whose key is stored.
                    setColumnValue(pColumn, pValues, listValues.get(checkedId / 1000).getKey());
                }

            });
        }
        else {
            // A radio column without list values is reported silently and left as an empty group.
            ACRA.getErrorReporter().handleSilentException(new Exception("Fragment: " + pColumn.id + " has type list, but field ListValues is not filled!"));
        }

        radioGroup.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));
        return radioGroup;
    }

    /**
     * Button for choosing a row of the referenced table; if loading that table fails, the error is
     * logged and the button stays with no text or click handler.
     */
    private View addReferencedList(final Column pColumn, final String pEntity, final ColumnValueMap pValues) {
        final LinearLayout controlLayout = addControlLayout();

        final Button button = new Button(getContext());
        button.setId(pColumn.id);
        controlLayout.addView(button);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        try {

            final Map<String, String> values = createReferencedMap(pColumn);

            setupListButton(button, pColumn, pValues, pEntity, values);
        }
        catch (final IOException e) {
            Log.e(TAG, "Error", e);
        }

        return controlLayout;
    }

    /**
     * Maps each row id of the referenced table to a label made from its identity columns, keeping
     * the row order of the table.
     */
    private Map<String, String> createReferencedMap(final Column pColumn) throws IOException {
        final Table table = mTableManager.getTable(pColumn.referencedTableId);

        final Values values = mValuesDataSource.getByTable(pColumn.referencedTableId);

        final Map<String, String> referencedValues = new LinkedHashMap<>();

        final Set<String> rows = values.getRows(pColumn.referencedTableId);
        for (final String entity : rows) {
            final ColumnGroupValueMap cgv = values.getColumnGroupValueMap(pColumn.referencedTableId, entity);

            referencedValues.put(entity, createReferencedView(table, cgv));
        }

        return referencedValues;
    }

    /**
     * For list columns with actions, only when isKlasDeil holds: works out the task's hierarchy
     * level, looks up the action for that level, and when it contains ACTION_HIDE_BLOCK, marks the
     * listed table ids for removal and stores the level in the column.
     */
    private void setupRemoveAttributeBlocks(final ImmutableMap<String, String> listActions, final String pValue, final ColumnValueMap pValues,
            final Column pColumn) throws IOException {

        if (!mUserManager.isKlasDeil()) {
            return;
        }

        String hierarchy = "";

        // A task without a parent is level "1"; otherwise the level is one more than the parent
        // task's TASK_TYPE value, so a parent value of "2" gives "3".
        if (mTask.getParentId() == 0) {
            hierarchy = "1";
        }
        else {
            final Task task = mTaskDataSource.getByTaskId(mTask.getParentId());

            final String value = mTableManager.getColumnValueByCode(task, "TASK_TYPE");

            // A parent TASK_TYPE value that is not a number makes parseInt throw, which ends the
            // build of this control.
            final int numericHierarchy = Integer.parseInt(value);

            hierarchy = String.valueOf(numericHierarchy + 1);
        }

        // If listActions has no entry for this hierarchy, actionValue is null and nothing is
        // hidden.
        final String actionValue = listActions.get(hierarchy);

        if (actionValue == null || !actionValue.contains(ACTION_HIDE_BLOCK)) {
            return;
        }

        // The first entry is the action itself, the rest are block ids.
        final String[] blocksToRemove = actionValue.split(",");

        // For action "HIDE_BLOCK, 12, 15" the loop skips index 0 and marks blocks 12 and 15.
        for (int i = 1; i < blocksToRemove.length; i++) {
            final Integer attributeBlock = Integer.parseInt(blocksToRemove[i].trim());
            mRemoveAttributeBlocks.add(attributeBlock);
        }

        // One more block id is marked for every task whose status is not the problem status.
        if (mTask.getStatus() != Task.DEFAULT_STATUS_PROBLEM) {
            mRemoveAttributeBlocks.add(696);
        }

        // The computed level replaces the column's stored value, so the list button shows the
        // entry for that level.
        pValues.setValue(pColumn, hierarchy);
    }

    /**
     * Returns a copy ordered by label with ALPHABETICAL_ORDER, keeping every key even when labels
     * repeat; {a:"beta", b:"Alpha", c:"beta"} gives b→Alpha, then a and c→beta.
     */
    private static LinkedHashMap<String, String> sortHashMapByValues(final Map<String, String> map) {
        final List<String> mapValues = new ArrayList<>(map.values());

        Collections.sort(mapValues, ALPHABETICAL_ORDER);

        // Keys are grouped by label so that duplicate labels emit all of their keys at once.
        final HashMap<String, List<String>> keysMappedByValue = new HashMap<>();

        for (final String key : map.keySet()) {
            final String value = map.get(key);
            if (keysMappedByValue.containsKey(value)) {
                keysMappedByValue.get(value).add(key);
            }
            else {
                final ArrayList<String> keysList = new ArrayList<>();
                keysList.add(key);
                keysMappedByValue.put(value, keysList);
            }
        }

        final LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        final HashSet<String> addedValues = new HashSet<>();

        // The sorted label list repeats duplicates, so addedValues keeps each group from being
        // emitted twice.
        for (final String value : mapValues) {
            if (addedValues.contains(value)) {
                continue;
            }
            final List<String> keysOfSameValue = keysMappedByValue.get(value);
            for (final String key : keysOfSameValue) {
                sortedMap.put(key, value);
            }
            addedValues.add(value);
        }

        return sortedMap;
    }

    /**
     * Sets up a list button: shows the label of the stored key, offers the labels sorted
     * alphabetically, and on a choice stores the key, updates the text and enqueues the action
     * mapped to that key. pEntity is a row id for reference lists and null for plain lists.
     */
    private void setupListButton(final Button pButton, final Column pColumn, final ColumnValueMap pValues, final String pEntity,
            final Map<String, String> pValueMap) {
        final String value = pValues.getValue(pColumn);

        if (pColumn.listActions != null && pColumn.listActions.size() > 0) {
            try {
                setupRemoveAttributeBlocks(pColumn.listActions, value, pValues, pColumn);
            }
            catch (final IOException e) {
                Log.e(TAG, "Could not remove attribute blocks.", e);
            }
        }

        pButton.setText(getButtonText(pColumn, pValues, pValueMap));

        // The latest button per column group is kept for clickOn; a later list in the same group
        // replaces it.
        mListButtonMap.put(String.valueOf(pColumn.columnGroup.id), new WeakReference<>(pButton));

        final Map<String, String> values = sortHashMapByValues(pValueMap);

        final List<Entry<String, String>> list = Lists.newArrayList(values.entrySet());

        // items and list share the sorted order, so the index the dialog reports picks the
        // matching entry.
        final String[] items = new String[list.size()];
        for (int i = 0, size = list.size(); i < size; i++) {
            items[i] = list.get(i).getValue();
        }

        // Need to default fix for PAPILDUS_APJOMS
        if (!list.isEmpty() && value == null
                && ("PAPILDUS_APJOMS".equals(pColumn.code) || "PAPILDUS_APJOMS_(VEIDS)".equals(pColumn.code))) {
            pValues.setValue(pColumn, list.get(0).getKey());
            pButton.setText(list.get(0).getValue());
            enqueueAction(getAction(pColumn, list.get(0).getKey()));
        }

        pButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                // Reference choices can be changed only on rows added in this view or when no row
                // id is given; other rows show a warning dialog instead.
                if (Strings.isNullOrEmpty(pEntity) || mAddedRows.contains(pEntity)) {
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface di, final int i) {

                            final Entry<String, String> entry = list.get(i);

                            pValues.setValue(pColumn, entry.getKey());

                            pButton.setText(entry.getValue());

                            enqueueAction(getAction(pColumn, entry.getKey()));

                            updateTaskUpdatedDate();

                            di.dismiss();
                        }

                    };

                    final ListDialogFragment dialog = new ListDialogFragment(pColumn.getName(), items, listener);

                    dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "ListFragment");
                }
                else {
                    // The warning has only an OK button and leaves the stored value untouched.
                    new AlertDialog.Builder(getContext()).setTitle(R.string.warning).setMessage(R.string.cannot_change_parameter).setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            }

        });
    }

    /**
     * The key stored in the column is looked up in the label map; an unknown or missing key gives
     * null, so the button shows no text.
     */
    private CharSequence getButtonText(final Column pColumn, final ColumnValueMap pValues, final Map<String, String> pValueMap) {
        return pValueMap.get(pValues.getValue(pColumn));
    }

    /**
     * Returns the action mapped to a list key, or null when the key has none; both null and "" are
     * ignored by enqueueAction.
     */
    private String getAction(final Column pColumn, final String key) {
        if (pColumn.listActions != null) {
            return pColumn.listActions.get(key);
        }

        return "";
    }

    /**
     * With ENQUEUE propagation the call is always posted to the UI thread, so actions raised
     * during a build run after it finishes.
     */
    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void enqueueAction(final String pAction) {
        if (Strings.isNullOrEmpty(pAction)) {
            return;
        }

        // "hide_block,12" becomes ["HIDE_BLOCK", "12"]; the English locale keeps the upper-casing
        // independent of the device language.
        final String[] split = pAction.toUpperCase(Locale.ENGLISH).split(",");

        // Actions are dropped when the host fragment is not an AttributeViewDialog.
        if (mFragment instanceof AttributeViewDialog) {
            ((AttributeViewDialog) mFragment).enqueueActions(Arrays.asList(split));
        }
    }

    /**
     * A column's values live under its group id in the row map.
     */
    private ColumnValueMap getColumnValueMap(final Column pColumn, final ColumnGroupValueMap pRow) {
        return pRow.get(String.valueOf(pColumn.columnGroup.id));
    }

    /**
     * Joins the values of the table's identity columns with ", "; identity values "Riga" and "12"
     * give "Riga, 12".
     */
    private String createReferencedView(final Table pTable, final ColumnGroupValueMap pRowView) {
        final List<Column> columns = pTable.getIdentityColumns();

        final List<String> viewList = Lists.newArrayList();

        for (final Column column : columns) {
            viewList.addAll(pRowView.getValues(column));
        }

        return Joiner.on(", ").join(viewList);
    }

    /**
     * Plain list or dropdown: a single button offering the column's own list values, always open
     * for choosing since no row id is passed.
     */
    private View createListView(final Column pColumn, final ColumnValueMap pValues) {
        final LinearLayout controlLayout = addControlLayout();

        final Button button = new Button(getContext());

        button.setId(pColumn.id);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

        // A list column without list values is reported silently and its button stays blank with
        // no click handler.
        if (pColumn.listValues != null) {
            setupListButton(button, pColumn, pValues, null, pColumn.listValues);
        }
        else {
            ACRA.getErrorReporter().handleSilentException(new Exception("Fragment: " + pColumn.id + " has type list, but field ListValues is not filled!"));
        }

        button.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        controlLayout.addView(button);

        return controlLayout;
    }

    /**
     * Checkbox stored as "1" when checked and "0" when not; it starts checked only when the stored
     * value is exactly "1".
     */
    private View createCheckBox(final Column pColumn, final ColumnValueMap pValues) {
        final LinearLayout controlLayout = addControlLayout();

        final CheckBox checkBox = new CheckBox(getContext());
        checkBox.setId(pColumn.id);
        // The state is set before the listener is attached, so filling in the stored value does
        // not write it back or change the task date.
        setCheckBoxValue(checkBox, pColumn, pValues);
        controlLayout.addView(checkBox);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setColumnValue(pColumn, pValues, isChecked ? "1" : "0");
            }
        });

        checkBox.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        return controlLayout;
    }

    private void setCheckBoxValue(final CheckBox pCheckBox, final Column pColumn, final ColumnValueMap pValues) {
        pCheckBox.setChecked("1".equals(pValues.getValue(pColumn)));
    }

    private LinearLayout createColumnLayout() {
        final LinearLayout columnLayout = new LinearLayout(getContext());
        columnLayout.setLayoutParams(new LayoutParams(-1, -2));
        columnLayout.setOrientation(LinearLayout.HORIZONTAL);
        return columnLayout;
    }

    /**
     * Text field for the column's value, with the keyboard type, regex check and length limit
     * taken from the column's settings.
     */
    private EditText createEditText(final Column pColumn, final ColumnValueMap pValues) {
        final EditText text = new EditText(getContext());

        text.setId(pColumn.id);

        // The text is filled in before setInputValidation attaches its watcher, so loading the
        // stored value does not count as an edit.
        setEditTextValue(text, pColumn, pValues);

        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, CONTROL_WEIGHT));

        setInputType(pColumn, text);

        setInputValidation(text, pColumn, pValues);

        setMaxLength(text, pColumn);

        text.setEnabled(new ColumnGroupEditablePredicate().apply(pColumn.columnGroup));

        return text;
    }

    /**
     * Appends a length limit to the filters the field already has; a max length that is not a
     * number is logged and no limit is set.
     */
    private void setMaxLength(final EditText edit, final Column pColumn) {
        if (!Strings.isNullOrEmpty(pColumn.maxLength)) {
            try {
                final Integer maxLength = Integer.valueOf(pColumn.maxLength);

                final List<InputFilter> filters = new ArrayList<>(edit.getFilters().length + 1);
                filters.addAll(Arrays.asList(edit.getFilters()));

                filters.add(new InputFilter.LengthFilter(maxLength));

                edit.setFilters(filters.toArray(new InputFilter[0]));
            }
            catch (final NumberFormatException e) {
                Log.e(TAG, "Failed to parse MaxLength parameter: " + pColumn.maxLength + " for field: " + pColumn.code);
            }
        }
    }

    /**
     * Stores every change of the text at once, whether or not it passes the check; the regex only
     * decides whether an error mark is shown.
     */
    private void setInputValidation(final EditText edit, final Column pColumn, final ColumnValueMap pValues) {
        final Pattern pattern = Pattern.compile(pColumn.validationRegex);

        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
                setColumnValue(pColumn, pValues, arg0.toString());
            }

            @Override
            public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
            }

            @Override
            public void afterTextChanged(final Editable arg0) {
                edit.setError(null);
                final String text = edit.getText().toString();

                // Empty text is always accepted; other text must match the whole regex, not just a
                // part of it.
                if (!Strings.isNullOrEmpty(text) && !pattern.matcher(text).matches()) {
                    edit.setError(mInputError);
                }
            }

        });
    }

    /**
     * Numeric validation codes choose the keyboard, with signed and decimal flags as needed; any
     * other code keeps the default text input.
     */
    private void setInputType(final Column pColumn, final EditText edit) {
        final String validationCode = pColumn.validationCode;

        switch (validationCode) {
            case "INTEGER":
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;

            case "UNSIGNED_INTEGER":
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case "FLOAT":
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;

            case "UNSIGNED_FLOAT":
                edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;

            default:
                break;
        }
    }

    private void setEditTextValue(final EditText pEditText, final Column pColumn, final ColumnValueMap pValues) {
        pEditText.setText(pValues.getValue(pColumn));
    }

    private TextView createLabel(final String pName) {
        final TextView label = new TextView(getContext());
        label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, LABEL_WEIGHT));
        label.setText(pName);
        label.setGravity(Gravity.CENTER_VERTICAL);
        final int margin = Utils.convertDpToPixel(5, getContext());
        final int marginBottom = Utils.convertDpToPixel(10, getContext());
        label.setPadding(margin, 0, 0, marginBottom);
        return label;
    }

    /**
     * Called by the host with the captured image path and the result intent; stores the path in
     * the cell named by the extras and rebuilds with all groups and relationships shown.
     */
    public void signatureCaptured(final String path, final Intent intent) {
        final Bundle extras = intent.getExtras();
        final String row = extras.getString(ROW_EXTRA);
        final String columnPath = extras.getString(COLUMN_PATH_EXTRA);

        setFilePathForRow(columnPath, row, path);

        buildAttributes();
    }

    /**
     * Replaces the first value of the addressed cell with pHashPath in both the task values and
     * mValues, skipping any set that lacks the row or group, and swaps the image in the task's
     * bitmap list.
     */
    private void setFilePathForRow(final String pColumnPath, final String pRow, final String pHashPath) {
        final String tableId = AttributePathUtils.getTable(pColumnPath);

        // A column path without a table part leaves everything unchanged.
        if (Strings.isNullOrEmpty(tableId)) {
            return;
        }

        for (final Values values : Lists.newArrayList(mTask.getValues(), mValues)) {
            final ColumnGroupValueMap cgValueMap = values.getColumnGroupValueMap(tableId, pRow);
            if (cgValueMap == null) {
                continue;
            }

            final ColumnValueMap columnValueMap = cgValueMap.get(AttributePathUtils.getColumnGroup(pColumnPath));
            if (columnValueMap == null) {
                continue;
            }

            final String column = AttributePathUtils.getColumn(pColumnPath);

            List<String> values1 = columnValueMap.get(column);

            // A missing column entry is created as a new list, so the first signature for a cell
            // is stored too.
            if (values1 == null) {
                values1 = new ArrayList<>();
                columnValueMap.put(column, values1);
            }

            String oldPath = "";

            // Only the first old value is kept as the path to replace; clearing the list leaves
            // the new path as the cell's single value.
            if (!values1.isEmpty()) {
                oldPath = values1.get(0);
                values1.clear();
            }

            values1.add(pHashPath);

            replaceImageInTask(mTask, oldPath, pHashPath);
        }
    }

    /**
     * Removes the old image from the task's bitmap list when there was one and adds the new path.
     */
    private void replaceImageInTask(final Task pTask, final String pOldHashpath, final String pNewPath) {
        Log.v(TAG, "Replacing image in task: OldHash: " + pOldHashpath + ", Newpath: " + pNewPath);
        if (!Strings.isNullOrEmpty(pOldHashpath)) {
            pTask.getBitmaps().remove(pOldHashpath);
        }

        pTask.getBitmaps().add(pNewPath);
    }

    /**
     * Opens the list picker of a column group as if its button had been tapped; nothing happens
     * when the id is unknown or the button has been discarded.
     */
    public void clickOn(final String pColumnGroupId) {
        if (!Strings.isNullOrEmpty(pColumnGroupId) && mListButtonMap.containsKey(pColumnGroupId)) {
            final Button button = mListButtonMap.get(pColumnGroupId).get();
            if (button != null) {
                button.performClick();
            }
        }
    }

    /**
     * A column group is editable unless readOnly is 1; otherwise it needs ALL, its own id, or one
     * of the keys of its columns map to be in mEditable.
     */
    private class ColumnGroupEditablePredicate implements Predicate<ColumnGroup> {

        @Override
        public boolean apply(final ColumnGroup pInput) {

            if (pInput.readOnly != null && pInput.readOnly == 1) {
                return false;
            }

            return mEditable.contains(ALL) || mEditable.contains(String.valueOf(pInput.id)) || !Sets.intersection(mEditable, pInput.columns.keySet()).isEmpty();
        }

    }

    /**
     * List half of a text-list control: it keeps the chosen key in its own storage and writes
     * "<text part> <label of key>" to the real row map.
     */
    private static class ListColumnValueMap extends ColumnValueMap {

        private EditColumnValueMap mEditColumnValueMap;

        private ColumnValueMap mColumnValueMap;

        public ListColumnValueMap(ColumnValueMap pValueMap) {
            mColumnValueMap = pValueMap;
        }

        @Override
        public void setValue(final Column pColumn, final String pValue) {
            super.setValue(pColumn, pValue);

            final String previousValue = Strings.nullToEmpty(mEditColumnValueMap.getValue(pColumn));
            final String listValue = pColumn.listValues.get(pValue);

            // With text "12" and key "1" labelled "m", the row receives "12 m"; a missing text
            // part becomes empty text.
            mColumnValueMap.setValue(pColumn, String.format("%s %s", previousValue, listValue));
        }

        public void setEditColumnValueMap(final EditColumnValueMap pEditColumnValueMap) {
            mEditColumnValueMap = pEditColumnValueMap;
        }
    }

    /**
     * Text half of a text-list control: it keeps the typed text in its own storage and writes
     * "<text> <label of the chosen key>" to the real row map.
     */
    private static class EditColumnValueMap extends ColumnValueMap {

        private ListColumnValueMap mListColumnValueMap;

        private ColumnValueMap mColumnValueMap;

        public EditColumnValueMap(ColumnValueMap pValueMap) {
            mColumnValueMap = pValueMap;
        }

        @Override
        public void setValue(Column pColumn, String pValue) {
            super.setValue(pColumn, pValue);

            // Reads the list key currently stored in the linked list map. If no key has been
            // picked, the label comes back null and is written out as empty text.
            final String code = mListColumnValueMap.getValue(pColumn);

            final String contant = pColumn.listValues.get(code);

            mColumnValueMap.setValue(pColumn, String.format("%s %s", Strings.nullToEmpty(pValue), Strings.nullToEmpty(contant)));
        }

        public void setListColumnValueMap(ListColumnValueMap pListColumnValueMap) {
            mListColumnValueMap = pListColumnValueMap;
        }
    }

    /**
     * Dialog listing items under a title; a tapped item goes to the listener given to the
     * constructor.
     */
    public static class ListDialogFragment extends DialogFragment {

        private CharSequence mTitle;

        private CharSequence[] mItems;

        private DialogInterface.OnClickListener mListener;

        /**
         * Public no-argument constructor for the framework; an instance made this way has no
         * title, items or listener.
         */
        public ListDialogFragment() {
        }

        public ListDialogFragment(final CharSequence pTitle, final CharSequence[] pItems, final DialogInterface.OnClickListener pListener) {
            mTitle = pTitle;
            mItems = pItems;
            mListener = pListener;
        }

        @Override
        public Dialog onCreateDialog(final Bundle pSavedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(mTitle).setItems(mItems, mListener);

            return builder.create();
        }
    }

    /**
     * Settings for building one block, passed down to its rows and captured by the add and remove
     * handlers so that rebuilds keep the same filter and flags.
     */
    private static final class BlockContext {

        private boolean displayRelationships = false;

        private Table table;

        /**
         * Column group ids to show; null or empty means every group.
         */
        private Set<String> columnGroups;

        private ValuesAdapter valuesAdapter;

        /**
         * Column id text to the values a newly added row should get; null in root blocks.
         */
        private Multimap<String, String> defaultValues;

        /**
         * Column to allowed values, applied to the shared values before the rows are read; empty
         * for root and plain related blocks.
         */
        private Multimap<Column, String> filter;

        /**
         * Id of the table the block hangs off, used to hide reference columns that point back to
         * it.
         */
        private String rootTableId;

        public BlockContext(Table table, Set<String> columnGroups, ValuesAdapter valuesAdapter, boolean displayRelationships,
                Multimap<String, String> defaultValues, Multimap<Column, String> filter,
                String rootTableId) {
            this.table = table;
            this.columnGroups = columnGroups;
            this.displayRelationships = displayRelationships;
            this.valuesAdapter = valuesAdapter;
            this.defaultValues = defaultValues;
            this.filter = filter;
            this.rootTableId = rootTableId;
        }
    }

    /**
     * Lets a block read its rows from a task, an object or the merged related values through one
     * interface.
     */
    private interface ValuesAdapter {
        Values getValues();
    }

    private static class TaskValuesAdapter implements ValuesAdapter {

        private final Task mTask;

        public TaskValuesAdapter(Task pTask) {
            mTask = pTask;
        }

        @Override
        public Values getValues() {
            return mTask.getValues();
        }
    }

    private static class ObjectNewValuesAdapter implements ValuesAdapter {

        private final ObjectNew mObj;

        public ObjectNewValuesAdapter(ObjectNew pObj) {
            mObj = pObj;
        }

        @Override
        public Values getValues() {
            return mObj.getValues();
        }
    }

    /**
     * Wraps mValues so related and split blocks read the rows appended by
     * initializeValuesProvider.
     */
    private static class DefaultValuesAdapter implements ValuesAdapter {

        private Values mValues;

        public DefaultValuesAdapter(Values pValues) {
            mValues = pValues;
        }

        @Override
        public Values getValues() {
            return mValues;
        }
    }
}

/*
 * Turns a file of RFID readings into stored records and rows in task tables. process parses the
 * file and converts each reading to an RFIDData, adding the device's last known location. It then
 * links the readings to a task, inserts them in one transaction and posts them on the event bus.
 * The target is the task returned by getProcessingChildRecursive(0L), or the current day's parking
 * place when there is none, and a reading can be redirected to a sibling task whose index lists
 * its tag. Each match writes one row into the first table of the task's type that has the
 * configured tag, weight and time column groups, and then saves the task.
 */
package eu.rallanor.rfid;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values.ColumnGroupValueMap;
import eu.rallanor.attributes.data.Values.ColumnValueMap;
import eu.rallanor.attributes.data.Values.RowValueMap;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.RFIDData;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.dao.RFIDTaskIndex;
import eu.rallanor.dao.RFIDTaskIndexDao;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings.RfidSettings;
import eu.rallanor.data.UserSettings.RfidSettings.ReceivedSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.RFIDWithMissingWeightEvent;
import eu.rallanor.rfid.parsers.BotekRFIDErrors;
import eu.rallanor.rfid.parsers.RFIDParser;
import eu.rallanor.rfid.parsers.TaskRFIDParser;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RFIDProcessor {

    private final static String TAG = "RFIDProcessor";

    /**
     * Keys into the coordinates map of the received settings: the mappost entry names the column
     * group for the device location, the unit entry the group for the reader's own coordinates.
     */
    private static final String COORDINATES_MAPPOST_KEY = "mappost";
    private static final String COORDINATES_UNIT_KEY = "unit";

    private RFIDParser mParser;
    private EventBusProxy mEventBus;
    private RFIDDataDao mRfidDataDao;
    private RFIDTaskIndexDao mRFIDTaskIndexDao;
    private TaskDataSource mTaskDataSource;
    private UserSettingsManager mUserSettingsManager;
    private TableManager mTableManager;
    private UserTimeZone mUserTimeZone;

    /**
     * Converts one parsed reading to an entity. It is used through Lists.transform, so it runs
     * again on every access to such a lazy view.
     */
    private Function<RFID, RFIDData> mRfidConverter;

    /**
     * Maps a reading's error code to the text written into the error column.
     */
    private BotekRFIDErrors botekErrors = new BotekRFIDErrors();

    /**
     * Copies every collaborator out of the settings once, so later changes to that settings object
     * are not seen here.
     */
    public RFIDProcessor(RFIDProcessorSettings settings, Context context) {
        mParser = settings.getParser();
        mEventBus = settings.getEventBus();
        mRfidDataDao = settings.getRFIDDataDao();
        mRFIDTaskIndexDao = settings.getRFIDTaskIndexDao();
        mTaskDataSource = settings.getTaskDataSource();
        mUserSettingsManager = settings.getUserSettingsManager();
        mTableManager = settings.getTableManager();
        mUserTimeZone = settings.getUserTimeZone();
        mRfidConverter = new RFIDConverter(mEventBus);
        mContext = context;
    }

    Context mContext;

    /**
     * Parse failures propagate as IOException, while failures while linking readings to tasks are
     * only logged. With no readings nothing is stored or posted, not even the missing-weight
     * notice.
     */
    public void process(String path, String fileName) throws IOException {
        List<RFID> asteroidRfids = mParser.parse(path, fileName);
        // Derived from the parser's own list before conversion and used only for the
        // missing-weight notice.
        List<RFID> botekRfids = mParser.filterEmptyWeights(asteroidRfids);
        // A copy of the converted readings, so the task ids set during association are stored.
        List<RFIDData> rfidData = Lists.newArrayList(Lists.transform(asteroidRfids, mRfidConverter));

        if (!rfidData.isEmpty()) {
            // Associate the parsed rfid data with tasks before saving it to the database
            associateWithTasks(rfidData);

            // Inserted after association so the task id set on each entity is stored with it. If
            // this throws, both notifications are skipped, while tasks already saved during
            // association stay saved.
            mRfidDataDao.insertInTx(rfidData);

            // Each reading is posted separately, after the insert.
            notifyRfid(rfidData);
            if (!botekRfids.isEmpty()) {
                // Convert items with no weight to RFIDData
                List<RFIDData> rfidsWithNoWeight = Lists.transform(botekRfids, mRfidConverter);
                notifyRfidsWithNoWeight(rfidsWithNoWeight);
            }
        }
    }

    /**
     * Picks the target task and links the readings to it. The result is returned, but process
     * ignores it. When neither a processing task nor a parking place exists, every reading keeps a
     * null task id.
     */
    private Task associateWithTasks(List<RFIDData> rfidData) {
        boolean parking = false;
        Task task = mTaskDataSource.getProcessingChildRecursive(0L);

        if (task == null) {
            // Fallback to the current day's parking place, whose readings are written with the
            // parking column set.
            task = mTaskDataSource.getCurrentDayTaskParkingPlace();
            parking = true;
        }
        if (task != null) {
            // An IOException stops linking part way: readings handled before it keep their task
            // ids and rows, the rest stay unlinked, and the insert still runs.
            try {
                associateWithProcessingTask(rfidData, task, parking);
            } catch (IOException ex) {
                Log.e(TAG, "Failed to associate rfid with task", ex);
            }
        }

        return task;
    }

    /**
     * Decides, reading by reading, which task receives it. Parking case: a non-blank tag indexed
     * on a sibling of the parking task (same parent) goes to that sibling as a normal reading with
     * auto-finish, otherwise to the parking task with parking columns. Non-parking case: a tag
     * indexed on the task itself stays there with auto-finish, otherwise its siblings are
     * searched.
     */
    private void associateWithProcessingTask(List<RFIDData> rfidData, Task subordinatedTask,
            boolean parking) throws IOException {
        Settings userSettings = mUserSettingsManager.getCurrentUserSettings();
        // Without current user settings nothing is linked, so every reading is stored with a null
        // task id.
        if (userSettings == null) {
            return;
        }

        RfidSettings rfidSettings = userSettings.userSettings.programSettings.rfid;

        RFIDTaskIndexDao rfidDao = mRFIDTaskIndexDao;
        for (RFIDData rfidReading : rfidData) {
            // Index rows matching both this tag and this task; only the non-parking branch reads
            // the result.
            List<RFIDTaskIndex> indexes = rfidDao.queryBuilder()
                    .where(RFIDTaskIndexDao.Properties.Rfid.eq(rfidReading.getRfid()),
                            RFIDTaskIndexDao.Properties.TaskId.eq(subordinatedTask.localId)).list();

            if (parking) {
                // A blank tag, e.g. "  ", skips the sibling lookup and goes straight to the
                // parking task.
                if (!rfidReading.getRfid().trim().isEmpty()) {
                    // Selects ids of tasks under the given parent whose RFID index holds the given
                    // tag; both values are bound as query parameters.
                    String query = "select " + DBTaskDao.Properties.Id.columnName
                            + " from "
                            + DBTaskDao.TABLENAME
                            + " where "
                            + DBTaskDao.Properties.LocalParentTaskId.columnName
                            + "=? and "
                            + DBTaskDao.Properties.Id.columnName
                            + " in ( select "
                            + RFIDTaskIndexDao.Properties.TaskId.columnName
                            + " from "
                            + RFIDTaskIndexDao.TABLENAME
                            + " where "
                            + RFIDTaskIndexDao.Properties.Rfid.columnName
                            + "=?)";
                    Cursor cursor = rfidDao.getDatabase().rawQuery(query, new String[]{
                            String.valueOf(subordinatedTask.localParentId), rfidReading.getRfid()});

                    try {
                        // Only the first matching sibling is used when several index the same tag.
                        if (cursor.moveToNext()) {
                            long taskId = cursor.getLong(0);
                            Task task = mTaskDataSource.getById(taskId);
                            addRfidToTask(task, rfidReading, rfidSettings, true, false);
                        } else {
                            addRfidToTask(subordinatedTask, rfidReading, rfidSettings, false, true);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if adding the row
                        // throws.
                        cursor.close();
                    }

                } else {
                    addRfidToTask(subordinatedTask, rfidReading, rfidSettings, false, true);
                }
            } else {
                if (indexes.isEmpty()) {
                    // Tag not indexed on this task, so its siblings are tried.
                    associateWithSiblings(subordinatedTask, rfidReading, rfidSettings);
                } else {
                    rfidReading.setTaskId(subordinatedTask.localId); // force task to be subordinatedTask
                    addRfidToTask(subordinatedTask, rfidReading, rfidSettings, true, false);
                }
            }
        }
    }

    /**
     * Runs the same sibling query as the parking case, under the processing task's parent. A
     * sibling indexing the tag receives the reading with auto-finish. Otherwise the reading goes,
     * without auto-finish, to the processing task found under that parent, which may differ from
     * subordinatedTask. If none is found, the reading keeps a null task id.
     */
    private void associateWithSiblings(Task subordinatedTask, RFIDData rfidData,
            RfidSettings rfidSettings) throws IOException {

        RFIDTaskIndexDao rfidDao = mRFIDTaskIndexDao;

        String query = "select " + DBTaskDao.Properties.Id.columnName
                + " from "
                + DBTaskDao.TABLENAME
                + " where "
                + DBTaskDao.Properties.LocalParentTaskId.columnName
                + "=? and "
                + DBTaskDao.Properties.Id.columnName
                + " in ( select "
                + RFIDTaskIndexDao.Properties.TaskId.columnName
                + " from "
                + RFIDTaskIndexDao.TABLENAME
                + " where "
                + RFIDTaskIndexDao.Properties.Rfid.columnName
                + "=?)";

        Cursor cursor = rfidDao.getDatabase().rawQuery(query,
                new String[]{String.valueOf(subordinatedTask.localParentId), rfidData.getRfid()});

        try {
            if (cursor.moveToNext()) {
                long taskId = cursor.getLong(0);
                Task task = mTaskDataSource.getById(taskId);
                addRfidToTask(task, rfidData, rfidSettings, true, false);
            } else {
                Task task = mTaskDataSource.getProcessingChildRecursive(
                        subordinatedTask.localParentId);
                Log.v(TAG, "Found processing task: " + task);
                if (task != null) {
                    addRfidToTask(task, rfidData, rfidSettings, false, false);
                }
            }
        } finally {
            cursor.close();
        }
    }

    // TODO not used yet
    private boolean existDuplicateRfidRecord(Task task, RFIDData rfid, String autoFinishTableId,
            Integer rfidColumnId, Integer weightColumnId, Integer rfidTimeColumnId) {

        Set<Entry<String, RowValueMap>> values = task.getValues().getValues().entrySet();
        for (Entry<String, RowValueMap> tableValues : values) {
            if (tableValues.getKey().trim().equals(autoFinishTableId)) {

                RowValueMap rowValuesMap = tableValues.getValue();
                Collection<ColumnGroupValueMap> groupValueMaps = rowValuesMap.values();
                for (ColumnGroupValueMap columnGroupMap : groupValueMaps) {
                    // iterate through rows
                    Set<Entry<String, ColumnValueMap>> columnValuesMap = columnGroupMap.entrySet();

                    if (groupValueMaps.size() == 1 && columnValuesMap.size() == 1) {
                        return false;
                    }

                    boolean duplicate = true;
                    for (Entry<String, ColumnValueMap> columnValue : columnValuesMap) {

                        String columnId = columnValue.getKey();
                        ColumnValueMap cellValueMap = columnValue.getValue();

                        // iterate through cells
                        if (columnId.equals(rfidColumnId.toString().trim()) ||
                                columnId.equals(weightColumnId.toString().trim()) ||
                                columnId.equals(rfidTimeColumnId.toString().trim())
                        ) {
                            Collection<List<String>> valueRows = cellValueMap.values();

                            for (List<String> cellValue : valueRows) {
                                if (!cellValue.isEmpty()) {

                                    String val = cellValue.get(0);
                                    if (columnId.equals(rfidColumnId.toString().trim())) {
                                        if (!val.equals(rfid.getRfid())) {
                                            duplicate = false;
                                            break;
                                        }
                                    } else if (columnId.equals(weightColumnId.toString().trim())) {
                                        String rfidWeight = rfid.getWeight().toString().replace(".0",
                                                "");
                                        if (!rfidWeight.equals(val)) {
                                            duplicate = false;
                                            break;
                                        }
                                    } else {
                                        // check time with timezone
                                        String rfidTime = DateTime
                                                .forInstant(rfid.getDate().getTime(),
                                                        mUserTimeZone.getTimeZoneObject())
                                                .format("YYYY-MM-DD hh:mm:ss");

                                        if (!rfidTime.equals(val)) {
                                            duplicate = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            continue;
                        }
                    }
                    if (duplicate) {
                        return duplicate;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks the tag rows already in the task's RFID table against the tags TaskRFIDParser
     * expects. Each expected tag is matched once, because it is removed from a copy of the map
     * when seen. A tag missing from the copy, whether unexpected or read a second time, clears
     * suitable; e.g. expected {A, B} with rows A, A leaves suitable false.
     */
    private void autoFinishTaskIfAllExpectedRead(Task task, RfidSettings rfidSettings)
            throws IOException {

        if (rfidSettings.receivedSettings == null) {
            return;
        }

        ReceivedSettings rfidReadId = rfidSettings.receivedSettings;

        // A non-positive tag column id means no check is made.
        if (rfidReadId.RFID > 0) {
            Integer rfidColumnId = rfidReadId.RFID;

            // Uses the normal, not the parking, column ids to find the table.
            Table autoFinishTable = findTableWithRfidAttributes(task, rfidColumnId,
                    rfidReadId.weight, rfidReadId.time);

            if (autoFinishTable == null) {
                return;
            }

            TaskRFIDParser taskParser = new TaskRFIDParser();
            // Parsing reads the current user settings again, and the expected map comes from this
            // parse.
            taskParser.parseTask(task, mUserSettingsManager.getCurrentUserSettings());

            String autoFinishTableId = autoFinishTable.id.toString().trim();

            // Copied so that removals leave the parser's own map intact.
            Map<String, String> expectedRfidsCopy = new HashMap(
                    taskParser.getExpectedRfidMap());

            Set<Entry<String, RowValueMap>> tasksValuesSet = task.getValues().getValues()
                    .entrySet();
            boolean suitable = true;
            for (Entry<String, RowValueMap> tableValues : tasksValuesSet) {
                // Table keys are trimmed before comparison with the trimmed table id.
                if (tableValues.getKey().trim().equals(autoFinishTableId)) {
                    RowValueMap rowValuesMap = tableValues.getValue();
                    Collection<ColumnGroupValueMap> columnGroupValuesMap = rowValuesMap.values();

                    for (ColumnGroupValueMap columnGroupValue : columnGroupValuesMap) {
                        // iterate through rows
                        Set<Entry<String, ColumnValueMap>> cellValues = columnGroupValue.entrySet();

                        for (Entry<String, ColumnValueMap> cellValue : cellValues) {
                            String columnId = cellValue.getKey();
                            ColumnValueMap cellValueMap = cellValue.getValue();

                            // iterate through cells
                            if (columnId.equals(rfidColumnId.toString().trim())) {
                                Collection<List<String>> valueRows = cellValueMap.values();

                                for (List<String> value : valueRows) {
                                    // Empty cell lists are skipped, and only the first string of a
                                    // cell is taken as the tag.
                                    if (!value.isEmpty()) {
                                        String readRfid = value.get(0);

                                        if (expectedRfidsCopy.containsKey(readRfid)) {
                                            expectedRfidsCopy.remove(readRfid);
                                        } else {
                                            suitable = false;
                                        }
                                    }
                                }
                            } else {
                                // skip other columns
                                continue;
                            }
                        }
                    }
                }
            }

            if (suitable) {
                taskParser.getExpectedRfidMap().size();
            }
        }
    }

    /**
     * Writes one reading as a new row of the task's RFID table, saves the task, then optionally
     * runs the auto-finish check. The task id is set first, so a reading is linked even when the
     * received settings are missing or no table fits. When isParking is set, every column id and
     * the coordinate map come from the parking variants, while the positive-id gate still reads
     * the normal RFID id.
     */
    private void addRfidToTask(Task task, RFIDData rfidData, RfidSettings rfidSettings,
            boolean autoFinishTask, boolean isParking) throws IOException {
        Integer rfidColumnId, weightColumnId, timeColumnId, fileNameColumnId, errorColumnId;

        Log.v(TAG, "Adding RFID " + rfidData.getRfid() + " to task: " + task.getName());

        // Keeps an id that was set earlier, e.g. the one forced for a reading indexed on its task.
        if (rfidData.getTaskId() == null) {
            rfidData.setTaskId(task.localId);
        }

        // Returning here also skips the auto-finish check.
        if (rfidSettings.receivedSettings == null) {
            return;
        }

        ReceivedSettings rfidReadId = rfidSettings.receivedSettings;

        if (rfidReadId.RFID > 0) {
            Map<String, String> coordinateIdMap = rfidReadId.coordinates;
            rfidColumnId = rfidReadId.RFID;
            weightColumnId = rfidReadId.weight;
            timeColumnId = rfidReadId.time;
            fileNameColumnId = rfidReadId.file_name;
            errorColumnId = rfidReadId.rfid_error;

            if (isParking) {
                rfidColumnId = rfidReadId.RFID_parking;
                weightColumnId = rfidReadId.weight_parking;
                timeColumnId = rfidReadId.time_parking;
                fileNameColumnId = rfidReadId.file_name_parking;
                // Kept local, so the shared settings keep their own coordinate ids for later
                // readings.
                coordinateIdMap = rfidReadId.coordinates_parking;
                errorColumnId = rfidReadId.rfid_error_parking;
            }

            // Tables lacking any of the three groups are skipped. With none found, no row is added
            // and nothing is saved, though auto-finish may still run.
            Table table = findTableWithRfidAttributes(task, rfidColumnId,
                    weightColumnId, timeColumnId);
            if (table != null) {
                table.id.toString().trim();
            }
            if (table != null) {
                ColumnGroupValueMap columnGroupValueMap = new ColumnGroupValueMap();

                // Each value goes to the first column of its group. The file name and error groups
                // are not checked by findTableWithRfidAttributes, so they must exist in the table.
                columnGroupValueMap.setValue(getColumn(table, rfidColumnId), rfidData.getRfid());
                columnGroupValueMap
                        .setValue(getColumn(table, fileNameColumnId), rfidData.getFileName());
                // Time is rendered in the user's time zone with date4j, where hh is the hour of
                // day from 0 to 23.
                columnGroupValueMap.setValue(getColumn(table, timeColumnId),
                        DateTime.forInstant(rfidData.getDate().getTime(),
                                mUserTimeZone.getTimeZoneObject())
                                .format("YYYY-MM-DD hh:mm:ss"));
                // A null weight leaves the weight cell unset.
                if (rfidData.getWeight() != null) {
                    columnGroupValueMap.setValue(getColumn(table, weightColumnId),
                            rfidData.getWeight().toString());
                }
                String errorStr = botekErrors.getErrorValue(rfidData.getErrorCode());
                columnGroupValueMap
                        .setValue(getColumn(table, errorColumnId), errorStr);

                // A missing coordinate map skips both coordinate cells.
                if (coordinateIdMap != null) {
                    // This latitude is the device location added by the converter. The mappost key
                    // must hold a numeric group id, because Integer.valueOf throws
                    // NumberFormatException on null or non-numeric text.
                    if (rfidData.getLatitude() != null) {
                        Integer mappostCoordsColumnId = Integer
                                .valueOf(coordinateIdMap.get(COORDINATES_MAPPOST_KEY));
                        // The order is longitude then latitude with six decimals, e.g. "24.105186
                        // 56.946285", with a dot in any device locale.
                        String mappostCoordinates = String
                                .format(Locale.US, "%1$.6f %2$.6f", rfidData.getLongitude(),
                                        rfidData.getLatitude());
                        columnGroupValueMap.setValue(getColumn(table, mappostCoordsColumnId),
                                mappostCoordinates);
                    }

                    // The reader's own coordinates from the parsed file go to the unit column
                    // group in the same format, under the same numeric-key rule.
                    if (rfidData.getRfidLatitude() != null) {
                        Integer rfidCoordsColumnId = Integer
                                .valueOf(coordinateIdMap.get(COORDINATES_UNIT_KEY));
                        String rfidCoordinates = String
                                .format(Locale.US, "%1$.6f %2$.6f", rfidData.getRfidLongitude(),
                                        rfidData.getRfidLatitude());
                        columnGroupValueMap.setValue(getColumn(table, rfidCoordsColumnId),
                                rfidCoordinates);
                    }
                }
                // The row is added in memory and persisted by the save below.
                task.getValues().addRow(table.id, columnGroupValueMap);

                Integer taskStatus = task.getStatus();

                // The third save flag is true only for a non-parking task that is not completed,
                // in problem or stopped. Parking rows and tasks in those statuses are saved with
                // it false.
                if (!isParking && taskStatus != Task.DEFAULT_STATUS_COMPLETED
                        && taskStatus != Task.DEFAULT_STATUS_PROBLEM
                        && taskStatus != Task.DEFAULT_STATUS_STOPPED) {
                    mTaskDataSource.save(true, false, true, task);
                } else {
                    mTaskDataSource.save(true, false, false, task);
                }
            }
        }

        // Runs even when no table matched and no row was written.
        if (autoFinishTask) {
            autoFinishTaskIfAllExpectedRead(task, rfidSettings);
        }
    }

    /**
     * Returns the first column of the group, or null if the group has no columns. A group id
     * absent from the table makes the map lookup return null and the field access throw.
     */
    private Column getColumn(Table table, Integer columnGroupId) {
        return Iterables.getFirst(table.columnGroups.get(columnGroupId).columns.values(), null);
    }

    /**
     * Scans the tables of the task's type in the manager's order and returns the first that holds
     * all three column groups, or null.
     */
    private Table findTableWithRfidAttributes(Task task, Integer rfidColumnGroupId,
            Integer weightColumnGroupId, Integer timeColumnGroupId) throws IOException {
        TableManager tableManager = mTableManager;

        for (Table table : tableManager.getByTaskType(task.getTypeId())) {
            if (table.columnGroups.containsKey(rfidColumnGroupId) &&
                    table.columnGroups.containsKey(weightColumnGroupId) &&
                    table.columnGroups.containsKey(timeColumnGroupId)) {
                return table;
            }
        }

        return null;
    }

    private void notifyRfidsWithNoWeight(List<RFIDData> rfidDataList) {
        // Posted as a sticky event holding the whole list at once.
        mEventBus.postSticky(new RFIDWithMissingWeightEvent(rfidDataList));
    }

    /**
     * Posts one event per reading, each being the stored entity.
     */
    private void notifyRfid(List<RFIDData> rfidDataList) {
        for (RFIDData rfidData : rfidDataList) {
            mEventBus.post(rfidData);
        }
    }

    /**
     * Copies the parsed fields, with the reader's coordinates going to the rfid latitude and
     * longitude. Latitude and longitude take the last sticky Location from the bus and stay unset
     * when there is none.
     */
    private static class RFIDConverter implements Function<RFID, RFIDData> {
        private EventBusProxy mEventBusProxy;

        private RFIDConverter(EventBusProxy eventBusProxy) {
            mEventBusProxy = eventBusProxy;
        }

        @Override
        public RFIDData apply(RFID rfid) {
            RFIDData rfidData = new RFIDData();

            rfidData.setDate(rfid.date);
            rfidData.setFileName(rfid.fileName);
            rfidData.setRfid(rfid.rfid);
            rfidData.setWeight(rfid.weight);
            rfidData.setRfidLatitude(rfid.latitude);
            rfidData.setRfidLongitude(rfid.longitude);
            rfidData.setErrorCode(rfid.errorCode);
            rfidData.setErrorDescr(rfid.errorDescr);

            // Read on every apply, so re-reading a lazy view picks up a newer location.
            Location location = mEventBusProxy.getStickyEvent(Location.class);
            if (location != null) {
                rfidData.setLatitude(location.getLatitude());
                rfidData.setLongitude(location.getLongitude());
            }

            return rfidData;
        }
    }
}

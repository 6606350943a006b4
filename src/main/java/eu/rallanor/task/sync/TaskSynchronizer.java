/*
 * Synchronizes the logged-in user's tasks between the local database and the server. sync() first
 * pushes changed task objects and replays each task's recorded changes to the server. It can then
 * request a route recalculation, and it downloads tasks either by walking the task tree level by
 * level or by streaming changes. Deletions from the download are gathered into one
 * content-provider batch. Afterwards it fetches task objects, table definitions, attribute values
 * and referenced rows, and then syncs the calendar. The DAOs, the uploader and the settings
 * snapshot are set in init, which must run before sync; a small thread pool runs the per-type
 * definition and attribute jobs.
 */
package eu.rallanor.task.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostPref_;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.ValuesDataSource;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.ColumnGroup;
import eu.rallanor.attributes.data.ContextArray;
import eu.rallanor.attributes.data.ContextItem;
import eu.rallanor.attributes.data.Relationship;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.TableDefinitionJsonResponse;
import eu.rallanor.attributes.data.TableValuesJsonResponse;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.calendar.CalendarSync;
import eu.rallanor.dao.DBDefinition;
import eu.rallanor.dao.DBDefinitionDao;
import eu.rallanor.dao.DBTask;
import eu.rallanor.dao.DBTaskChange;
import eu.rallanor.dao.DBTaskChangeDao;
import eu.rallanor.dao.DBTaskContentProvider;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.DBTaskObjectDao;
import eu.rallanor.dao.DBTaskPdf;
import eu.rallanor.dao.DBTaskPdfDao;
import eu.rallanor.dao.DaoSession;
import eu.rallanor.dao.RFIDTaskIndex;
import eu.rallanor.dao.RFIDTaskIndexDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.TaskSynchronizationEvent;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.managers.TaskNotificationManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.NotifyTaskUpdatedEvent;
import eu.rallanor.task.event.TaskCreatedEvent;
import eu.rallanor.task.event.TaskDeletedEvent;
import eu.rallanor.task.event.TaskUpdatedEvent;
import eu.rallanor.task.json.BulkUpdateJsonResponse;
import eu.rallanor.task.json.TaskIdJsonResponse;
import eu.rallanor.task.json.TaskListJsonResponse;
import eu.rallanor.task.json.TaskObjectJsonResponse;
import eu.rallanor.task.track.TaskTrackService_;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.CloseableIterator;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.Functions;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class TaskSynchronizer {

    private static final String TAG = "TaskSynchronizer";

    /**
     * Pushes locally recorded work to the server. It uses the outer class's DAOs, loader and
     * reader, so it can only be used after init has created it.
     */
    private final class TaskUploader {

        /**
         * Key function for Multimaps.index in doUpload. Guava's index rejects a null key, so every
         * task passed for upload must have a non-null local parent id.
         */
        private final Function<DBTask, Long> PARENT_ID = new Function<DBTask, Long>() {
            @Override
            public Long apply(DBTask from) {
                return from.getLocalParentTaskId();
            }
        };

        /**
         * Uploads each task that needs it. Each task is held through TaskDataSource while its
         * DBTaskChange rows are replayed, oldest first. A task still unknown to the server (id -1)
         * is created through saveTask from its change that also has id -1. The remaining changes
         * of a known task are sent together as one history update. Deletions and task-object
         * downloads are handled after every group is done. The result holds the server ids the
         * server reported as conflicting, and sync uses that list to force a download.
         */
        private List<Integer> doUpload(List<DBTask> needToUpload, SyncResult result) {
            Log.v("SYNCTEST", " doing upload");
            List<Integer> conflictList = Lists.newArrayList();
            boolean updated = false;
            List<Task> deletedTasks = Lists.newArrayList();
            Set<Integer> objectTaskIds = Sets.newHashSet();

            // tasks are grouped by their local parent id and processed in ascending parent order
            Multimap<Long, DBTask> taskByParent = Multimaps.index(needToUpload, PARENT_ID);
            List<Long> sortedIds = Ordering.natural().sortedCopy(taskByParent.keySet());
            // These four buffers are reused for every task and cleared at the start of each one,
            // so nothing from one task's changes leaks into the next task.
            List<Pair<Task, DateTime>> bulk = new ArrayList<>();
            List<DBTaskChange> changes = new ArrayList<>();
            List<DBTaskChange> toDeleteChanges = new ArrayList<>();
            Map<String, String> entityMap = new HashMap<>();

            for (Long parentLocalId : sortedIds) {
                // The value becomes 0 for the top-level group and the server id of the local
                // parent row otherwise. It becomes null when that parent row is gone: a new task
                // then goes under the root, and an existing task keeps the parent id it already
                // has in the change.
                Integer parentServerId = 0;
                if (!parentLocalId.equals(Long.valueOf(0))) {
                    DBTask local = mDao.queryBuilder().where(DBTaskDao.Properties.Id.eq(parentLocalId)).unique();
                    if (local == null) {
                        parentServerId = null;
                    } else {
                        parentServerId = local.getTaskId();
                    }
                }
                // An exception that is not an IOException ends only the rest of this parent's
                // group. It is counted in numIoExceptions, and the next group still runs.
                try {
                    for (DBTask dbTask : taskByParent.get(parentLocalId)) {
                        bulk.clear();
                        // The local id stays acquired for the whole replay. The finally block
                        // releases it even when parsing or a request fails.
                        TaskDataSource.acquire(Collections.singleton(dbTask.getId()));
                        try {
                            // The task body is parsed from a freshly loaded row. Its server id
                            // decides which branch each change takes, and -1 means the server has
                            // not seen the task.
                            DBTask t = mDao.load(dbTask.getId());
                            Task task = convertToTask(t);
                            Integer taskId = task.getId();
                            // Ids of referenced targets, routes and objects are collected here.
                            // syncTaskObjects downloads them once all groups are done.
                            addTaskObjects(task, objectTaskIds);
                            entityMap.clear();

                            changes.clear();
                            changes.addAll(getTaskChanges(dbTask));
                            toDeleteChanges.clear();
                            toDeleteChanges.addAll(changes);
                            for (DBTaskChange change : changes) {
                                // The time of each change is expressed in the user's time zone. It
                                // is sent with the change as its date.
                                DateTime date = DateTime.forInstant(change.getDate().getTime(), mUserTimeZone.getTimeZoneObject());
                                // A change whose JSON reads back as null is skipped, but its row
                                // stays in toDeleteChanges.
                                Task changedTask = (Task) mReader.readValue(change.getJsonObject());

                                if (changedTask == null) {
                                    continue;
                                }

                                boolean deleteCheck = false;
                                // The task is not yet on the server. Only a change that itself
                                // carries id -1 creates it. Any other change in this branch merely
                                // copies its id and parent into the task and rewrites the row.
                                if (taskId == -1) {

                                    if (changedTask.getId() == -1) {
                                        if (parentServerId == null) {
                                            changedTask.setParentId(0);
                                        } else {
                                            changedTask.setParentId(parentServerId);
                                        }

                                        changedTask.setUpdatedDate(date.format("YYYY-MM-DD hh:mm:ss"));
                                        List<TaskIdJsonResponse> response = mLoader.saveTask(changedTask);
                                        // The save counts as successful only when the list is
                                        // non-empty and its first element reports success. Only
                                        // then is the change row deleted and the returned entity
                                        // map kept for row-id renaming.
                                        if (!response.isEmpty() && response.get(0).success) {
                                            TaskIdJsonResponse resp = response.get(0);
                                            if (resp.entityMap != null) {
                                                entityMap.putAll(resp.entityMap);
                                            }
                                            // The change is removed from the pending list so the
                                            // later deleteInTx does not touch a row already
                                            // deleted here.
                                            toDeleteChanges.remove(change);
                                            mChangeDao.delete(change);
                                        }
                                        // This flag is set whether or not the save succeeded, so
                                        // the creating change is never put into the bulk history.
                                        // If the save failed, its row stays for the next sync.
                                        deleteCheck = true;

                                    }

                                    // The task takes the change's id and parent id, and the row is
                                    // rewritten with them. Later changes in this loop go to the
                                    // else branch only if the id is no longer -1.
                                    taskId = updateCurrentTaskId(task, changedTask);
                                    updateDbTask(dbTask, task);
                                    result.stats.numUpdates++;
                                    updated = true;

                                } else {

                                    // For a task already on the server, each change is pinned to
                                    // the current server id. The parent is overwritten only when a
                                    // non-zero server parent is known.
                                    changedTask.setId(taskId);
                                    if (parentServerId != null && !parentServerId.equals(0)) {
                                        changedTask.setParentId(parentServerId);
                                    }

                                    // An upload hash held by the current task wins over whatever
                                    // the replayed change carries.
                                    if (!Strings.isNullOrEmpty(task.getUploadHash())) {
                                        changedTask.setUploadHash(task.getUploadHash());
                                    }

                                    // Signature values from the current task are merged into the
                                    // change. On equal keys the current task's entries overwrite
                                    // the change's entries.
                                    replaceTaskSignaturesFromCurrentTask(task, changedTask);
                                    // Temporary "new_" row ids are renamed using the ids learned
                                    // so far for this task, either from its creation or from
                                    // earlier in this replay.
                                    replaceTableRowIds(changedTask, entityMap);
                                }

                                if (!deleteCheck) {
                                    bulk.add(new Pair<>(changedTask, date));
                                }
                            }

                            // All collected changes of one task go out in a single
                            // updateTaskHistory call. Acceptance follows changesAccepted, and the
                            // conflict flag is read separately, so a rejected update can still be
                            // reported as a conflict.
                            if (!bulk.isEmpty()) {
                                Log.v("SYNCTEST", "bulk update");
                                final BulkUpdateJsonResponse response = mLoader.updateTaskHistory(bulk);
                                Log.v("SYNCTEST", "bulk update finished");
                                final boolean success = changesAccepted(response);
                                if (success) {
                                    // The count grows by every change loaded for the task,
                                    // including a creating change whose row was already deleted
                                    // above.
                                    result.stats.numDeletes += changes.size();
                                    mChangeDao.deleteInTx(toDeleteChanges);
                                    if (response.entityMap != null) {
                                        entityMap.putAll(response.entityMap);
                                    }

                                    // Row ids in the stored task body are renamed with the ids
                                    // returned by the bulk update. The row is then rewritten and
                                    // marked as uploaded.
                                    replaceTableRowIds(task, entityMap);
                                    dbTask.setJsonObject(Json.writer().writeValueAsString(task));
                                    dbTask.setNeedUpload(false);
                                    dbTask.update();
                                    result.stats.numUpdates++;
                                    updated = true;
                                }

                                // A conflicting task's server id is recorded even when the update
                                // was accepted.
                                if (response != null) {
                                    if (response.conflict != null && response.conflict) {
                                        conflictList.add(taskId);
                                    }
                                }
                            } else if (toDeleteChanges.isEmpty()) {
                                // This runs when nothing was sent and no change rows remain, for
                                // example when the only change was a creation that succeeded. The
                                // upload flag is cleared. A failed creation leaves its row and
                                // keeps the flag set.
                                dbTask.setNeedUpload(false);
                                dbTask.update();
                                result.stats.numUpdates++;
                                updated = true;
                            }

                            // Tasks flagged as deleted are gathered and removed on the server in
                            // one call after all groups are done.
                            if (dbTask.getDeleted()) {
                                deletedTasks.add(task);
                            }

                            // A task whose serial equals this literal gets a serial request sent
                            // to the server for its id.
                            if ("XXXXXX".equals(task.getSerial())) {
                                mLoader.getSerial(task.getId());
                            }

                            processPdf(dbTask);

                        } catch (IOException e) {
                            // A JSON read or write failure skips the rest of this task and is
                            // counted as an IO exception. The finally block below still releases
                            // the task.
                            Log.e(TAG, "Error deserializing task", e);
                            result.stats.numIoExceptions++;

                        } finally {
                            TaskDataSource.release(Collections.singleton(dbTask.getId()));
                        }
                    }
                } catch (Exception e) {
                    // The error is counted once for the whole group, however many of the group's
                    // tasks were left unprocessed.
                    Log.e(TAG, "Error", e);
                    result.stats.numIoExceptions++;
                }
            }

            // Deletion runs only after every group, so a deleted task's changes have already been
            // replayed before it is removed.
            processDeletedTasks(deletedTasks, result);
            syncTaskObjects(objectTaskIds);

            // The content URI is notified only when at least one row changed during the upload.
            if (updated) {
                notifyChange();
            }

            return conflictList;
        }

        /**
         * Sends each updated task object in its own request and stops at the first failure: a null
         * response, a response without success, or an exception. The upload flags are reset only
         * when every object succeeded, so after a partial failure all objects are sent again on
         * the next sync.
         */
        public void uploadObjects() {
            final List<TaskObject> taskObjects = mTaskDataSource.getUpdatedObjects();
            boolean success = true;
            for (final TaskObject taskObject : taskObjects) {
                try {
                    final ApiJsonResponse response = mLoader.updateTaskObject(taskObject);
                    // The &= keeps success false once any request fails, and the check below then
                    // ends the loop.
                    success &= (response != null && Boolean.TRUE.equals(response.success));

                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                    success = false;
                }

                if (!success) {
                    break;
                }
            }

            // An empty list leaves the flags alone, so nothing is reset when nothing was sent.
            if (success && !taskObjects.isEmpty()) {
                mTaskDataSource.resetNeedToUploadObjects();
            }
        }

        /**
         * Copies the server id and parent id from the replayed change into the current task and
         * returns the new id, which becomes the loop's taskId.
         */
        private Integer updateCurrentTaskId(Task task, Task changedTask) {
            task.setId(changedTask.getId());
            task.setParentId(changedTask.getParentId());

            return task.getId();
        }

        /**
         * Stores the server id, the server parent id and the serialized body in the row and saves
         * it. A serialization failure surfaces as an IOException in doUpload.
         */
        private void updateDbTask(DBTask dbTask, Task task) throws JsonProcessingException {
            dbTask.setTaskId(task.getId());
            dbTask.setParentTaskId(task.getParentId());
            dbTask.setJsonObject(Json.writer().writeValueAsString(task));
            dbTask.update();
        }

        /**
         * && binds tighter than ||, so the changes are accepted on success, or on failure with
         * retry explicitly FALSE. For example, success=false with retry=false is accepted, while
         * retry=null or retry=true is not, and a null response is never accepted.
         */
        private boolean changesAccepted(BulkUpdateJsonResponse response) {
            return response != null
                    && (response.success || response.retry != null && Boolean.FALSE.equals(response.retry));
        }

        /**
         * Renames rows whose id starts with "new_" to the server id found in entityMap and moves
         * their values to the new key. For example, {"new_3" → "57"} moves row new_3's values
         * under 57. A temporary id not found in the map stays as it is.
         */
        private void replaceTableRowIds(Task task, Map<String, String> entityMap) {
            if (task.getValues() != null) {
                // check row ids
                Values values = task.getValues();
                for (String tableId : values.getTables()) {
                    // A copy of the row ids is iterated because rows are renamed inside the loop.
                    for (String rowId : new HashSet<>(values.getRows(tableId))) {
                        if (rowId.startsWith("new_")) {
                            if (entityMap.containsKey(rowId)) {
                                // replace the row id of the newly inserted
                                Values.RowValueMap rowValueMap = values.getValues().get(tableId);
                                rowValueMap.put(entityMap.get(rowId), rowValueMap.remove(rowId));
                            }
                        }
                    }
                }
            }
        }

        private void processPdf(DBTask dbTask) {
            DBTaskPdf dbTaskPdf = Iterables.getFirst(dbTask.getDBTaskPdfList(), null);

            try {
                Task task = (Task) mReader.readValue(dbTask.getJsonObject());
                if (dbTaskPdf != null && Strings.isNullOrEmpty(task.getUploadHash())) {
                }

            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
        }

        /**
         * Loads every change recorded for the task's local id, ordered by date ascending, so the
         * replay keeps the order the edits were made.
         */
        private List<DBTaskChange> getTaskChanges(DBTask task) {
            return mChangeDao.queryBuilder().where(DBTaskChangeDao.Properties.TaskId.eq(task.getId()))
                    .orderAsc(DBTaskChangeDao.Properties.Date).list();
        }

        /**
         * Deletes the gathered tasks on the server in one request. The local ids are joined with
         * commas from Task.LOCAL_ID_EXTRACTOR into an IN clause on the local Id column. On success
         * those rows are deleted through the content provider. On any failure the same rows are
         * flagged for upload again, so the deletion is retried next sync.
         */
        private void processDeletedTasks(List<Task> deletedTasks, SyncResult result) {
            if (deletedTasks != null && !deletedTasks.isEmpty()) {
                String taskIds = Joiner.on(",").join(Iterables.transform(deletedTasks, Task.LOCAL_ID_EXTRACTOR));
                Task[] taskIdList = deletedTasks.toArray(new Task[0]);
                try {
                    TaskIdJsonResponse response = mLoader.deleteTasks(taskIdList);
                    if (response != null && response.success) {
                        mContentResolver.delete(DBTaskContentProvider.CONTENT_URI,
                                DBTaskDao.Properties.Id.columnName + " in (" + taskIds + ")", null);
                        result.stats.numDeletes += deletedTasks.size();

                    } else {
                        // An unsuccessful or null response is turned into an exception so that it
                        // takes the same re-flagging path as a failed request.
                        throw new Exception("Error while deleting task");
                    }

                } catch (Exception e) {
                    result.stats.numIoExceptions++;
                    Log.e(TAG, "Error deleting tasks", e);

                    ContentValues values = new ContentValues();
                    values.put(DBTaskDao.Properties.NeedUpload.columnName, true);
                    mContentResolver.update(DBTaskContentProvider.CONTENT_URI,
                            values, DBTaskDao.Properties.Id.columnName + " in (" + taskIds + ")",
                            null);
                }
            }
        }

    }

    /**
     * Runs syncTaskTypeAttributes for one user and task type on the shared executor.
     */
    private class SyncTaskTypeAttributeRunnable implements Runnable {
        private User mUser;
        private Integer mType;

        public SyncTaskTypeAttributeRunnable(User user, Integer taskType) {
            mUser = user;
            mType = taskType;
        }

        @Override
        public void run() {
            syncTaskTypeAttributes(mUser, mType);
        }

    }

    /**
     * Adapts the user's task iterator to a stream of each task's Values. A null task yields null,
     * and closing it closes the underlying task iterator.
     */
    private class TaskValuesCloseableIterator implements CloseableIterator<Values> {

        private final CloseableIterator<Task> mTaskIterator;

        public TaskValuesCloseableIterator(User user) {
            mTaskIterator = mTaskDataSource.taskIterator(user);
        }

        @Override
        public boolean hasNext() {
            return mTaskIterator.hasNext();
        }

        @Override
        public Values next() {
            // A null element is passed on as null; downloadReferencedValues skips such elements.
            Task next = mTaskIterator.next();
            return next != null ? next.getValues() : null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            mTaskIterator.close();
        }

    }

    /**
     * Yields exactly one element: the Values stored for one table, or null when loading them
     * failed. After that hasNext is false.
     */
    private class TableValuesCloseableIterator implements CloseableIterator<Values> {

        private Values mValues;
        private boolean mNext = true;

        /**
         * A load error is only logged. The single element is then null rather than the constructor
         * failing.
         */
        public TableValuesCloseableIterator(String tableId, User user) {
            try {
                mValues = mValuesDataSource.getByTable(user, tableId);

            } catch (IOException e) {
                Log.e(TAG, "Error", e);
                mValues = null;
            }
        }

        @Override
        public boolean hasNext() {
            return mNext;
        }

        @Override
        public Values next() {
            mNext = false;
            return mValues;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing is held open, so closing does nothing.
         */
        @Override
        public void close() {
        }

    }

    /**
     * Fetches the table definition of one task type on the executor, so
     * syncTaskAttributeDefinitions can request all types at once.
     */
    private class TableDefinitionCallable implements Callable<TableDefinitionJsonResponse> {

        private Integer mType;

        public TableDefinitionCallable(Integer type) {
            mType = type;
        }

        @Override
        public TableDefinitionJsonResponse call() throws Exception {
            return mLoader.getTableDefinition(mType);
        }

    }

    /**
     * Reads the need-upload flag, local id and event id of the user's row with a given server task
     * id. syncTask reads the columns by position 0, 1 and 2, so their order here must stay as it
     * is.
     */
    private static final String SQL = "select " + DBTaskDao.Properties.NeedUpload.columnName + ", "
            + DBTaskDao.Properties.Id.columnName + "," + DBTaskDao.Properties.EventId.columnName + " from DBTASK where "
            + DBTaskDao.Properties.UserId.columnName + "=? and " + DBTaskDao.Properties.TaskId.columnName + "=?";

    @App
    MapPostApplication mApp;

    @RootContext
    Context mContext;

    @Bean
    UserTimeZone mUserTimeZone;

    /**
     * The DAOs are not injected; init takes them from the application's DaoSession.
     */
    DBTaskChangeDao mChangeDao;

    DBTaskObjectDao mObjectDao;

    DBTaskDao mDao;

    DBTaskPdfDao mPdf;

    RFIDTaskIndexDao mRFIDTaskIndexDao;

    @Bean
    EventBusProxy mEventBus;

    @Bean
    TaskNotificationManager mTaskNotificationManager;

    /**
     * Set in init from the root context; it is used for content-provider deletes, updates, batches
     * and change notifications.
     */
    public ContentResolver mContentResolver;

    DBDefinitionDao mDefinitionDao;

    @Bean
    CalendarSync mCalendarSyncer;

    @Bean
    TaskDataSource mDataSource;

    @Bean
    UserManager mUserManager;

    @Bean
    UserSettingsManager mSettingsManager;

    @Bean
    TableManager mTableManager;

    @Bean
    ValuesDataSource mValuesDataSource;

    @Bean
    MapPostDataLoader mLoader;

    /**
     * Created in init, so the uploader exists only after injection has finished.
     */
    private TaskUploader mUploader;

    /**
     * The current user's settings are read once in init. History days, RFID settings, the default
     * task type and the first-sync offset are all read from this object.
     */
    private Settings mSettings;

    /**
     * Runs after injection and before any sync. Until it runs, the DAOs, the content resolver, the
     * uploader and the settings are all null.
     */
    @AfterInject
    void init() {
        DaoSession session = mApp.getDaoSession();
        mDao = session.getDBTaskDao();
        mObjectDao = session.getDBTaskObjectDao();
        mChangeDao = session.getDBTaskChangeDao();
        mDefinitionDao = session.getDBDefinitionDao();
        mRFIDTaskIndexDao = session.getRFIDTaskIndexDao();
        mPdf = session.getDBTaskPdfDao();
        mContentResolver = mContext.getContentResolver();
        mUploader = new TaskUploader();
        mSettings = mSettingsManager.getCurrentUserSettings();
    }

    @Bean
    TaskDataSource mTaskDataSource;

    int mActiveUploads = 0;

    /**
     * Does nothing when no user is logged in. The order is: upload objects, upload tasks,
     * recalculate the route, download, calendar. Downloading runs unless uploadOnly is set with no
     * extras and no conflicts. For example, uploadOnly=true, extras=null and one conflicting task
     * still triggers a download. account is used only by the calendar sync.
     */
    public void sync(Account account, boolean uploadOnly, String extras, Iterable<Integer> updatedTaskIds,
                     boolean recalcFlag, SyncResult result, String currentPosStr) {

        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            Log.v(TAG, "Performing Sync Task");
            mEventBus.postSticky(new TaskSynchronizationEvent());
            // Objects are pushed before tasks are uploaded, and before any download could
            // overwrite them locally.
            mUploader.uploadObjects();
            List<Integer> conflicts = new ArrayList<>();

            List<DBTask> needToUpload = mDataSource.getNeedToUploadTasks(user);

            if (!needToUpload.isEmpty()) {
                List<Integer> upload = mUploader.doUpload(needToUpload, result);
                conflicts.addAll(upload);
            }

            doRecalcIfNeeded(updatedTaskIds, currentPosStr);
            // extras carries an action such as ACTION_DELETE, and a non-empty action forces a
            // download so the notification and event see current data.
            if (!uploadOnly || !Strings.isNullOrEmpty(extras) || !conflicts.isEmpty()) {
                doDownloadTasks(user, result, extras, updatedTaskIds, recalcFlag);
            }

            // Calendar sync runs after the download, so it sees the task rows just written.
            mCalendarSyncer.sync(account, user);
            mEventBus.postSticky(new TaskSynchronizationEvent(true));
        }
    }

    /**
     * One core thread and at most two threads, with a one-slot queue and CallerRunsPolicy. If four
     * jobs are submitted while all are still busy, the first starts the core thread, the second
     * waits in the queue, the third starts a second thread, and the fourth runs on the caller
     * before submit returns. The extra thread ends after 30 idle seconds.
     */
    private final ThreadPoolExecutor mExecutorService = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.CallerRunsPolicy());

    @Pref
    MapPostPref_ mPrefs;

    /**
     * Runs only when the syncAction preference is non-empty and updated task ids were given.
     * "OVERFLOW" passes false and "BROKEN" passes true as the visited flag; any other value does
     * nothing and leaves the preference set.
     */
    private void doRecalcIfNeeded(Iterable<Integer> updatedTaskIds, String currentPosStr) {
        final MapPostPref_.MapPostPrefEditor_ edit;
        String syncAction = mPrefs.syncAction().getOr("");
        if (Strings.isNullOrEmpty(syncAction) || updatedTaskIds == null || Iterables.isEmpty(updatedTaskIds)) {
            return;
        }

        Boolean isVisitedOverflow = null;
        switch (syncAction) {
            case "OVERFLOW":
                isVisitedOverflow = false;
                break;

            case "BROKEN":
                isVisitedOverflow = true;
                break;
        }

        if (isVisitedOverflow != null) {
            // The last Location posted as a sticky event is used. Without one, nothing happens and
            // the preference stays set.
            Location lastLocation = mEventBus.getStickyEvent(Location.class);
            if (lastLocation != null) {
                try {
                    // Only the first updated id is used. getFirst falls back to -1 when the
                    // iterable is empty, which the early return already rules out.
                    Task task = mTaskDataSource.getByTaskId(Iterables.getFirst(updatedTaskIds, -1));
                    if (task != null) {
                        // The preference is cleared before the request is sent. A failed
                        // recalculation is therefore not retried because of this preference.
                        edit = mPrefs.edit();
                        edit.syncAction().put("");
                        edit.apply();
                        mLoader.recalcRoute(task, Utils.convert(lastLocation),
                                isVisitedOverflow, currentPosStr);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to invoke route recalculation", e);
                }
            }
        }
    }

    /**
     * Fills one list of content-provider operations from either the full tree walk or the
     * changed-task stream, then applies the list as a single batch. After that it fetches task
     * objects, definitions and attribute values, saves notifications, posts events and cleans up
     * old rows.
     */
    private void doDownloadTasks(User user, SyncResult result, String extras,
                                 Iterable<Integer> updatedTaskIds, boolean recalcFlag) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Set<Integer> objectTaskIds = new TreeSet<>();
        // Task tracking is stopped for the duration of the download. The finally block restarts it
        // even when the download throws.
        TaskTrackService_.intent(mContext).stop();
        try {
            // A deleted task is read before the download removes it; created and updated ones after.
            if (TaskSyncAdapter.ACTION_DELETE.equals(extras)) {
                saveNotification(extras, updatedTaskIds);
            }

            // recalcFlag selects the full walk, which also removes local tasks the server no
            // longer lists. Otherwise only changes are downloaded.
            if (recalcFlag) {
                Log.v("TASKDOWN", "downloading all");
                downloadAllTasks(user, result, objectTaskIds, operations);
            } else {
                downloadChangedTasks(user, result, objectTaskIds, operations);
            }

        } finally {
            TaskTrackService_.intent(mContext).start();
        }

        if (!operations.isEmpty()) {
            try {
                // Applies the collected deletes in one batch under this authority. A failure sets
                // databaseError on the sync result.
                mContentResolver.applyBatch("eu.rallanor.task", operations);
            } catch (RemoteException | OperationApplicationException e) {
                Log.e(TAG, "Error", e);
                result.databaseError = true;
            }
        }

        // Object ids gathered from every task written during the download are fetched in pages.
        if (!objectTaskIds.isEmpty()) {
            syncTaskObjects(objectTaskIds);
        }

        // Definitions are fetched before values: syncTaskAttributeValues and its per-type jobs
        // read the tables through TableManager.
        syncTaskAttributeDefinitions(user);
        syncTaskAttributeValues(user);
        if (!Strings.isNullOrEmpty(extras)) {
            if (!TaskSyncAdapter.ACTION_DELETE.equals(extras)) {
                saveNotification(extras, updatedTaskIds);
            }
            invokeEvent(extras, updatedTaskIds);
        }

        // Old-task and RFID cleanup run after the batch, so index rows of tasks just deleted are
        // removed as well.
        deleteOldTasks(user);
        cleanRFIDIndex();
        notifyChange();
    }

    /**
     * Deletes index rows whose task id no longer matches any local Id in DBTASK.
     */
    private void cleanRFIDIndex() {
        mRFIDTaskIndexDao.getDatabase().delete("RFIDTASK_INDEX",
                RFIDTaskIndexDao.Properties.TaskId.columnName + " not in (select " + DBTaskDao.Properties.Id.columnName + " from DBTASK)", new String[0]);
    }

    /**
     * Removes the user's top-level tasks (parent id 0) finished before the history cutoff. Finish
     * dates are compared in milliseconds in the user's time zone. With 30 history days, a task
     * finished 31 days ago is removed; with 0, the cutoff is ten years back. Subtasks are not
     * matched by this query.
     */
    private void deleteOldTasks(User user) {
        DateTime end = getTaskHistoryDays();
        List<DBTask> tasks = mDao.queryRaw("where " + DBTaskDao.Properties.UserId.columnName + "=?" + " and "
                        + DBTaskDao.Properties.ParentTaskId.columnName + "=? and "
                        + DBTaskDao.Properties.FinishedDate.columnName + " is not null and "
                        + DBTaskDao.Properties.FinishedDate.columnName + "<?",
                String.valueOf(user.getUserId()), String.valueOf(0), String.valueOf(end.getMilliseconds(mUserTimeZone.getTimeZoneObject())));
        mDao.deleteInTx(tasks);
    }

    /**
     * Uploads pending values first, then queues one attribute job per task type. It returns
     * without waiting for those jobs.
     */
    private void syncTaskAttributeValues(User user) {
        uploadAttributeValues(user);
        Set<Integer> taskTypes = getTaskTypes(user);
        for (Integer taskType : taskTypes) {
            mExecutorService.submit(new SyncTaskTypeAttributeRunnable(user, taskType));
        }
    }

    /**
     * Merges every pending Values object into one and sends it when it holds at least one table.
     * On success, the Long values of the map are passed to resetNeedToUpload and new values are
     * cleaned; on failure everything stays pending.
     */
    private void uploadAttributeValues(User user) {
        try {
            Map<Values, Long> map = mValuesDataSource.getNeedToUpload(user);
            final Values values = new Values();
            for (Values e : map.keySet()) {
                values.append(e);
            }

            if (!values.getTables().isEmpty()) {
                if (mLoader.saveValues(values).success) {
                    mValuesDataSource.resetNeedToUpload(Sets.newHashSet(map.values()));
                    mValuesDataSource.cleanNewValues(user);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * For one task type this runs in three steps. It downloads rows referenced from the type's
     * tables across all of the user's tasks. It then walks the referenced tables breadth first,
     * downloading what each table's stored values reference. Finally it builds one context array
     * per table from the rows of this type's tasks and passes it to fetchAll. Errors in each step
     * are logged and the next step still runs.
     */
    private void syncTaskTypeAttributes(User user, Integer taskType) {
        Set<String> visited = new HashSet<>();
        Set<Column> columns = new HashSet<>();
        List<Table> tables = new ArrayList<>();

        try {
            // Table ids go into visited as strings, the same form that referencedTableId is
            // compared in.
            tables.addAll(mTableManager.getByTaskType(taskType));
            for (Table table : tables) {
                visited.add(String.valueOf(table.id));

                Set<Column> references = table.getReferences();
                columns.addAll(references);
            }

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }

        try {
            // This pass looks at the values of every task of the user, not only tasks of this
            // type.
            downloadReferencedValues(user, columns, new TaskValuesCloseableIterator(user));

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }

        // Breadth-first walk over referenced tables. A table id can be queued more than once,
        // because extractUnvisited does not look at the queue. Once an id is polled it is in
        // visited and is not queued again.
        Queue<String> qu = new ArrayDeque<>();
        qu.addAll(extractUnvisited(columns, visited));
        while (!qu.isEmpty()) {
            String id = qu.poll();
            visited.add(id);
            try {
                Table table = mTableManager.getTable(id);
                if (table != null) {
                    Set<Column> references = table.getReferences();
                    // The referenced table's own stored values are scanned for the rows it
                    // references in turn.
                    downloadReferencedValues(user, references, new TableValuesCloseableIterator(id, user));
                    qu.addAll(extractUnvisited(references, visited));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        // The task iterator is always closed, even if reading a task throws.
        List<Values> values = new ArrayList<>();
        CloseableIterator<Task> taskIterator = mDataSource.taskIterator(user, taskType);
        try {
            while (taskIterator.hasNext()) {
                Task next = taskIterator.next();
                values.add(next.getValues());
            }
        } finally {
            taskIterator.close();
        }

        // Each row of the table in each task becomes one context: the row itself followed by every
        // row it references. For example, row r1 of table 12 whose attribute points to rows a and
        // b of table 40 gives [(12,r1),(40,a),(40,b)].
        for (Table table : tables) {
            Set<Column> attributes = table.getReferences();
            ContextArray contextArray = new ContextArray();
            contextArray.includeReferenced = 1;
            for (Values value : values) {
                Set<String> rows = value.getRows(table.id);
                for (String row : rows) {
                    List<ContextItem> item = new ArrayList<>();
                    contextArray.contexts.add(item);

                    item.add(new ContextItem(table.id, row));
                    // Only the attribute's own column group is read for this row, and each
                    // referenced id is tagged with the table it belongs to.
                    for (Column attribute : attributes) {
                        Values.ColumnGroupValueMap valueMap =
                                value.getColumnGroupValueMap(String.valueOf(table.id), row,
                                        Sets.newHashSet(String.valueOf(attribute.columnGroup.id)));

                        for (Values.ColumnValueMap columnValueMap : valueMap.values()) {
                            List<String> ref = columnValueMap.get(String.valueOf(attribute.id));
                            for (String id : ref) {
                                item.add(new ContextItem(attribute.referencedTableId, id));
                            }
                        }
                    }
                }
            }

            // Each table starts with an empty visited multimap, so fetchAll does not share its
            // request history between tables.
            fetchAll(user, table, contextArray, ArrayListMultimap.<Integer, ContextArray>create());
        }

    }

    /**
     * Follows relationships and column references depth first. A relationship table is requested
     * only once per identical context set; a referenced table is also followed only once per
     * context set, so reference cycles end.
     */
    private void fetchAll(User user, Table table, ContextArray contexts, Multimap<Integer, ContextArray> visited) {
        // Relationship tables are requested only when there is at least one context.
        if (!contexts.contexts.isEmpty() && table.relationships != null) {
            for (Relationship relationship : table.relationships) {
                // A non-numeric relationship table id throws NumberFormatException. That is
                // logged, and only this relationship is skipped.
                Integer rid = Integer.valueOf(relationship.tableId);
                if (!visited.containsEntry(rid, contexts)) {
                    try {
                        final TableValuesJsonResponse response = mLoader.getTableValues(rid, contexts);
                        // The entry is recorded only after the request returned, so a failed
                        // request is not marked as visited.
                        visited.put(rid, contexts);
                        saveValuesToDb(user, response);

                    } catch (NumberFormatException | IOException e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            }
        }

        Set<Column> references = table.getReferences();

        for (Column column : references) {
            try {
                // Referenced tables are recorded under their negated id so they do not mix with
                // relationship entries.
                Integer refKey = -Integer.valueOf(column.referencedTableId);
                if (visited.containsEntry(refKey, contexts)) {
                    continue;
                }
                // Marked before recursing, so a table that references itself, directly or through
                // others, is not entered again with the same contexts.
                visited.put(refKey, contexts);
                // The same context array is passed down, so referenced tables are requested with
                // the rows of the original table.
                Table t = mTableManager.getTable(String.valueOf(column.referencedTableId));
                fetchAll(user, t, contexts, visited);

            } catch (NumberFormatException | IOException e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Returns the referenced table id of each column whose id is not yet visited. When several
     * columns point to the same table, that id appears more than once.
     */
    private Collection<String> extractUnvisited(Set<Column> columns, Set<String> visited) {
        final List<String> result = new ArrayList<>();
        for (Column column : columns) {
            if (!visited.contains(column.referencedTableId)) {
                result.add(column.referencedTableId);
            }
        }

        return result;
    }

    /**
     * Gathers every row id that the given columns reference, over all Values the iterator yields,
     * and sends one getRowValues request for the union. Nothing is requested when there are no
     * columns or no referenced ids. The iterator is always closed.
     */
    private void downloadReferencedValues(User user, Set<Column> columns,
                                          CloseableIterator<Values> valuesIterator) throws Exception {

        Set<String> rowIds = Sets.newHashSet();
        try {
            if (!columns.isEmpty()) {
                while (valuesIterator.hasNext()) {
                    Values values = valuesIterator.next();
                    if (values != null) {
                        for (Column column : columns) {
                            // Each column is read inside its own table and column group, keyed by
                            // their ids as strings.
                            String tid = String.valueOf(column.columnGroup.table.id);
                            for (String rowId : values.getRows(tid)) {
                                Values.ColumnGroupValueMap cgv =
                                        values.getColumnGroupValueMap(tid, rowId,
                                                Sets.newHashSet(String.valueOf(column.columnGroup.id)));

                                for (Values.ColumnValueMap columnValueMap : cgv.values()) {
                                    List<String> ref = columnValueMap.get(String.valueOf(column.id));
                                    rowIds.addAll(ref);
                                }
                            }
                        }
                    }
                }
            }

        } finally {
            valuesIterator.close();
        }

        if (!rowIds.isEmpty()) {
            TableValuesJsonResponse response = mLoader.getRowValues(rowIds.toArray(new String[0]));
            saveValuesToDb(user, response);
        }
    }

    /**
     * Synchronized because the attribute jobs can run on two pool threads and on the caller at the
     * same time. Saves from one synchronizer therefore never overlap.
     */
    private synchronized void saveValuesToDb(User user, TableValuesJsonResponse response) throws JsonProcessingException {

        if (response != null && response.success) {
            mValuesDataSource.save(response.values, user, false);
        }
    }

    /**
     * Loads the tasks by their server ids and hands them to the notification manager with the
     * action. With no ids it only logs the action.
     */
    private void saveNotification(String updateType, Iterable<Integer> updatedTaskIds) {
        if (updatedTaskIds == null || Iterables.isEmpty(updatedTaskIds)) {
            Log.e(TAG, "Action: " + updateType + ", Task IDs: " + updatedTaskIds);
            return;
        }
        try {
            mTaskNotificationManager.save(updateType, mDataSource.getByTaskIds(updatedTaskIds));

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Requests the definition of every task type concurrently on the executor, then reads the
     * results in the same order. Tables reached through relationships or references are then
     * fetched one by one by id, breadth first. An id is queued only if it is neither processed nor
     * already queued, so each table is requested once in that phase.
     */
    private void syncTaskAttributeDefinitions(User user) {
        Set<String> relationshipTableIds = new HashSet<>();
        Set<String> visitedTableIds = new HashSet<>();

        Set<Integer> types = getTaskTypes(user);
        Callable<TableDefinitionJsonResponse> callable;
        final SparseArray<Future<TableDefinitionJsonResponse>> responseMap = new SparseArray<>();
        for (Integer type : types) {
            callable = new TableDefinitionCallable(type);
            // Futures are keyed by type in the SparseArray so the second loop can wait for each
            // one.
            final Future<TableDefinitionJsonResponse> future = mExecutorService.submit(callable);
            responseMap.put(type, future);
        }

        for (Integer type : types) {
            try {
                // A failure for one type, whether in the request or in the wait, is logged, and
                // the other types continue.
                TableDefinitionJsonResponse response = responseMap.get(type).get();
                if (response != null && response.success) {
                    List<String> subTableIds = process(response, relationshipTableIds, type, user);
                    visitedTableIds.addAll(subTableIds);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }

        Queue<String> qu = new ArrayDeque<>(relationshipTableIds);
        while (!qu.isEmpty()) {
            String id = qu.poll();
            visitedTableIds.add(id);
            try {
                // Tables reached this way are stored without a task type, since process receives
                // null for it.
                TableDefinitionJsonResponse response = mLoader.getTableDefinitionById(id);
                if (response != null && response.success) {
                    Set<String> tableIds = new HashSet<>();
                    List<String> subTableIds = process(response, tableIds, null, user);
                    visitedTableIds.addAll(subTableIds);

                    // remove tables ids that we already processed
                    Set<String> difference = Sets.difference(tableIds, visitedTableIds);
                    // remove the table ids that are already in the queue
                    difference = Sets.difference(difference, Sets.newHashSet(qu));
                    // Only ids not yet processed and not already waiting are added.
                    qu.addAll(difference);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Collects the distinct task types in the user's rows and adds the default task type from the
     * settings. Because it is a set, a default type that is already present is counted only once.
     */
    private Set<Integer> getTaskTypes(User user) {
        Set<Integer> types = new HashSet<>();
        final Cursor cursor = mDao.getDatabase().rawQuery(TASK_TYPE_SQL, new String[]{String.valueOf(user.getUserId())});
        try {
            while (cursor.moveToNext()) {
                types.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        // add the default task type of the user
        types.add(mSettings.userSettings.programSettings.defaultTaskType);
        // The set is never empty: the default type is always added.
        return types;
    }

    /**
     * Distinct task types of one user's rows; the only parameter is the user id.
     */
    private final String TASK_TYPE_SQL = "select distinct " + DBTaskDao.Properties.TaskType.columnName + " from DBTASK where "
            + DBTaskDao.Properties.UserId.columnName + "=?";

    /**
     * Stores every block of a definition response as a DBDefinition keyed by block id and user. It
     * adds each table's linked table ids to linkedTableIds. The ids of the stored tables are
     * returned so callers can mark them as processed.
     */
    private List<String> process(TableDefinitionJsonResponse response, Set<String> linkedTableIds, Integer type,
                                 User user) throws JsonProcessingException {
        List<String> tableIds = new ArrayList<>();
        for (Map.Entry<Integer, Table> entry : response.definition.entrySet()) {
            Integer blockId = entry.getKey();
            Table table = entry.getValue();
            tableIds.add(String.valueOf(table.id));
            extractReferenceBlocks(linkedTableIds, table);
            DBDefinition dbDefinition = mDefinitionDao.queryBuilder()
                    .where(DBDefinitionDao.Properties.BlockId.eq(blockId), DBDefinitionDao.Properties.UserId.eq(user.getUserId()))
                    .unique();
            // Code, user and task type are set only when the row is new. An existing row keeps
            // them, and only its JSON is replaced.
            if (dbDefinition == null) {
                dbDefinition = new DBDefinition();
                dbDefinition.setBlockId(blockId);
                // A null code is stored as an empty string.
                dbDefinition.setCode(Strings.nullToEmpty(table.code));
                dbDefinition.setUserId(user.getUserId());
                if (type != null) {
                    dbDefinition.setTaskType(type);
                }
            }

            dbDefinition.setJsonObject(Json.writer().writeValueAsString(table));
            // Existing rows are overwritten and new rows are inserted.
            mDefinitionDao.insertOrReplace(dbDefinition);
        }

        return tableIds;
    }

    /**
     * Adds the id of every table the given table points to, through a relationship or a column
     * reference. Null and empty ids are skipped.
     */
    void extractReferenceBlocks(Collection<String> linkedTableIds, Table table) {
        if (table.relationships != null) {
            for (Relationship relationship : table.relationships) {
                if (!Strings.isNullOrEmpty(relationship.tableId)) {
                    linkedTableIds.add(relationship.tableId);
                }
            }
        }

        if (table.columnGroups != null) {
            for (ColumnGroup group : table.columnGroups.values()) {
                for (Column column : group.columns.values()) {
                    if (!Strings.isNullOrEmpty(column.referencedTableId)) {
                        linkedTableIds.add(column.referencedTableId);
                    }
                }
            }
        }
    }

    /**
     * Notifies observers of the task content URI.
     */
    private void notifyChange() {
        mContentResolver.notifyChange(DBTaskContentProvider.CONTENT_URI, null);
    }

    /**
     * Downloads task objects for the given ids in pages of 100. Ids of objects with local changes
     * still waiting for upload are left out, so those edits are not overwritten. For example, 250
     * ids give pages of 100, 100 and 50. A failed page is logged and the next page still runs.
     */
    private void syncTaskObjects(Set<Integer> allTaskIdsForObjects) {
        try {
            List<TaskObject> allTaskObjects = mTaskDataSource.getUpdatedObjects();
            Set<Integer> updatedObjectTaskIds = new TreeSet<>();
            for (TaskObject object : allTaskObjects) {
                updatedObjectTaskIds.add(object.id);
            }

            Set<Integer> taskIdsThatNeedObjects = new TreeSet<>();
            taskIdsThatNeedObjects.addAll(allTaskIdsForObjects);
            taskIdsThatNeedObjects.removeAll(updatedObjectTaskIds);

            final List<Integer> ids = Lists
                    .newArrayListWithExpectedSize(TASK_OBJECT_PAGE_SIZE);
            int count = 0;
            for (Integer taskId : taskIdsThatNeedObjects) {
                ids.add(taskId);
                count++;
                // A full page is sent at every hundredth id. The finally block clears the buffer
                // whether or not that page succeeded.
                if (count % TASK_OBJECT_PAGE_SIZE == 0) {
                    try {
                        downloadPage(ids);
                    } catch (Exception e) {
                        Log.e(TAG, "Error", e);
                    } finally {
                        ids.clear();
                    }
                }
            }

            // The remaining partial page is sent after the loop.
            if (!ids.isEmpty()) {
                try {
                    downloadPage(ids);
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching task objects", e);
        }
    }

    /**
     * The number of ids sent in one getTaskObjects request.
     */
    private final int TASK_OBJECT_PAGE_SIZE = 100;

    /**
     * Fetches one page of objects and writes them with SQLite replace, marked as not needing
     * upload, inside one transaction. If anything throws before the transaction is marked
     * successful, the whole page rolls back.
     */
    void downloadPage(List<Integer> ids) throws Exception, JsonProcessingException {
        final TaskObjectJsonResponse response = mLoader.getTaskObjects(new Task(), ids.toArray(new Integer[0]));
        if (response != null && response.success) {
            mObjectDao.getDatabase().beginTransaction();
            try {
                ContentValues values = new ContentValues();
                ObjectWriter writer = Json.writer();
                for (TaskObject object : response.taskObjects) {
                    values.clear();
                    values.put(DBTaskObjectDao.Properties.TaskObjectId.columnName, object.id);
                    values.put(DBTaskObjectDao.Properties.Name.columnName, object.name);
                    values.put(DBTaskObjectDao.Properties.JsonObject.columnName, writer.writeValueAsString(object));
                    values.put(DBTaskObjectDao.Properties.NeedUpload.columnName, false);

                    // replace inserts the row, or on a unique-key conflict swaps out the existing
                    // one.
                    mObjectDao.getDatabase().replace("DBTASK_OBJECT", null, values);
                }

                mObjectDao.getDatabase().setTransactionSuccessful();

            } finally {
                mObjectDao.getDatabase().endTransaction();
            }
        }
    }

    /**
     * Maps an action string to events on the default EventBus. UPDATE posts two events, a
     * NotifyTaskUpdatedEvent and then a TaskUpdatedEvent. CREATE posts a TaskCreatedEvent. DELETE
     * posts a TaskDeletedEvent built from the ids alone, since the rows may already be gone.
     * Lookups that find no tasks post nothing, and unknown actions post nothing.
     */
    void invokeEvent(String updateType, Iterable<Integer> updatedTaskIds) {
        Object event = null;
        try {
            switch (updateType) {
                case "UPDATE":
                    final List<Task> updatedTasks = mDataSource.getByTaskIds(updatedTaskIds);
                    if (!updatedTasks.isEmpty()) {
                        // This event is posted immediately, and the TaskUpdatedEvent follows after
                        // the switch.
                        EventBus.getDefault().post(new NotifyTaskUpdatedEvent(updatedTasks));
                        event = new TaskUpdatedEvent(updatedTasks);
                    }
                    break;

                case "CREATE":
                    final List<Task> addedTasks = mDataSource.getByTaskIds(updatedTaskIds);
                    if (!addedTasks.isEmpty()) {
                        event = new TaskCreatedEvent(addedTasks);
                    }
                    break;

                case "DELETE":
                    // The ids are copied into an int array without any database lookup.
                    event = new TaskDeletedEvent(Ints.toArray(Lists.newArrayList(updatedTaskIds)));
                    break;

                default:
                    break;
            }

            if (event != null) {
                EventBus.getDefault().post(event);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Walks the server's task tree breadth first from the root id 0. Each queue entry pairs a
     * server parent id with its local parent id, and each level's tasks are written in one
     * transaction under TaskDataSource.SYNC. Known server ids that the walk does not sync are
     * deleted at the end.
     */
    void downloadAllTasks(User user, SyncResult result, Set<Integer> objectTaskIds, ArrayList<ContentProviderOperation> operations) {

        // Server id 0 stands for the root, and its children are stored with local parent 0.
        final int NO_ID = 0;
        // Raw history days: a positive value limits the request to tasks from that window, and 0
        // requests without a date.
        final int days = getDays();
        final DateTime end = DateTime.now(mUserTimeZone.getTimeZoneObject()).minusDays(days);

        // Starts as every server id stored for the user. Each synced task is removed from it.
        List<Integer> taskIds = mDataSource.getTaskIds(user);
        Queue<Pair<Integer, Long>> queue = new ArrayDeque<>();
        // The queue starts with the root alone; each task that has subtasks adds itself to it.
        queue.add(new Pair<>(NO_ID, 0L));

        final UserSettings.RfidSettings rfidSettings = mSettings.userSettings.programSettings.rfid;

        Pair<Integer, Long> pair;
        while (!queue.isEmpty()) {
            pair = queue.poll();
            Log.v(TAG, "Fetching children of: " + pair.first);

            try {
                TaskListJsonResponse response;
                // With days > 0, the request passes a cutoff that many days back in the user's
                // time zone.
                if (days > 0) {
                    response = mLoader.getTasks(pair.first, end);
                } else {
                    response = mLoader.getTasks(pair.first);
                }

                if (response != null && response.success) {
                    mUserManager.setTaskAccessRight(response.access);
                    // Holding SYNC keeps this writer apart from other code that locks on the same
                    // object while the level is written.
                    synchronized (TaskDataSource.SYNC) {
                        mDao.getDatabase().beginTransaction();
                        try {
                            for (final Task t : response.tasks) {
                                // A task rejected by taskIsDeleted is not written. Its id stays in
                                // taskIds, so its local row is deleted at the end.
                                if (!taskIsDeleted(t)) {
                                    syncTask(t, pair.second, user);
                                    addTaskObjects(t, objectTaskIds);
                                    indexTaskRfids(t, rfidSettings);

                                    taskIds.remove(t.getId());
                                }
                                // Children are fetched even for a parent that was skipped here.
                                if (t.getSubTaskCount() > 0) {
                                    // Children are queued with the parent's local id; when syncTask
                                    // did not write the parent (local id -1), it is read from the existing row,
                                    // and stays -1 when no row exists.
                                    long localId = t.localId;
                                    if (localId == -1) {
                                        Task local = mTaskDataSource.getByTaskId(t.getId(), user.getUserId());
                                        if (local != null) {
                                            localId = local.localId;
                                        }
                                    }
                                    queue.add(new Pair<>(t.getId(), localId));
                                }
                            }

                            mDao.getDatabase().setTransactionSuccessful();

                        } finally {
                            mDao.getDatabase().endTransaction();
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                // On any error the walk stops, and the leftover list is cleared so that an
                // incomplete walk deletes nothing.
                taskIds.clear();
                result.stats.numIoExceptions++;
                break;

            } finally {
                // Observers are notified after the root level, even when it failed, so top-level
                // tasks show up before the deeper levels finish.
                if (pair.first == 0) {
                    notifyChange();
                }
            }
        }

        // The delete is only queued here. doDownloadTasks applies it in the batch. For example,
        // leftover ids 5 and 9 match the user's rows with server task id in (5,9).
        if (!taskIds.isEmpty()) {
            operations.add(ContentProviderOperation.newDelete(DBTaskContentProvider.CONTENT_URI)
                    .withSelection(DBTaskDao.Properties.UserId.columnName + "=? and " + DBTaskDao.Properties.TaskId.columnName +
                                    String.format(" in (%s)", Joiner.on(",").join(taskIds)),
                            new String[]{String.valueOf(user.getUserId())})
                    .build());
        }
    }

    private void indexTaskRfids(Task t, UserSettings.RfidSettings settings) {
        // Index rows are built only when RFID settings with an expected column id are given and the task row was
        // written; the task's previous rows are replaced, and each comma-separated value in that
        // column gets its own row pointing to the task's local id.
        if (settings != null && settings.expected > 0 && t.localId != -1) {
            // The expected column id in string form, matched against the keys of each row's group
            // map.
            final String column = settings.expected.toString();
            // Old index rows of the task are removed first, so a re-synced task does not collect
            // duplicates.
            mRFIDTaskIndexDao.getDatabase().delete("RFIDTASK_INDEX",
                    RFIDTaskIndexDao.Properties.TaskId.columnName + "=?", new String[]{String.valueOf(t.localId)});
            List<RFIDTaskIndex> indexes = new ArrayList<>();

            Values values = t.getValues();
            for (String table : values.getTables()) {
                for (String row : values.getRows(table)) {
                    Values.ColumnGroupValueMap groupValueMap =
                            values.getColumnGroupValueMap(table, row);
                    Set<String> ids = groupValueMap.keySet();
                    if (ids.contains(column)) {
                        for (String v : Iterables.concat(groupValueMap.get(column).values())) {
                            // A value "A1,B2" yields two index rows, A1 and B2, both pointing at
                            // the task's local id.
                            for (String value : v.split(",")) {
                                RFIDTaskIndex index = new RFIDTaskIndex();
                                index.setRfid(value);
                                index.setTaskId(t.localId);
                                indexes.add(index);
                            }
                        }
                    }
                }
            }

            // The index rows are inserted in one transaction, and only when any were found.
            if (!indexes.isEmpty()) {
                mRFIDTaskIndexDao.insertInTx(indexes);
            }
        }
    }

    /**
     * Unlike getTaskHistoryDays, 0 is returned as it is, and downloadAllTasks then requests
     * without a date limit.
     */
    private int getDays() {
        int taskHistoryDays = mSettings.userSettings.programSettings.taskHistoryDays;
        return taskHistoryDays;
    }

    /**
     * Streams changed tasks from the loader through a callback. Deleted tasks, and tasks whose
     * parent appeared as deleted earlier in the stream, are collected for one delete operation.
     * All other tasks are written in transactions committed every TRANSACTION_BATCH writes. The
     * whole stream runs under TaskDataSource.SYNC.
     */
    void downloadChangedTasks(final User user, SyncResult result, final Set<Integer> objectTaskIds,
                              ArrayList<ContentProviderOperation> operations) {

        // Server ids to delete locally. The TreeSet keeps them sorted and unique for the IN list.
        final Set<Integer> deletedTasks = new TreeSet<>();
        final UserSettings.RfidSettings rfidSettings = mSettings.userSettings.programSettings.rfid;
        // The callback runs on the thread that calls getTasks, inside the synchronized block
        // below, and it opens and flushes transactions itself.
        MapPostDataLoader.TaskCallback tc = new MapPostDataLoader.TaskCallback() {

            private int count = 0;
            private final SparseArray<Long> parentMap = new SparseArray<>();

            {
                // The root is seeded, so a task with parent 0 gets local parent 0 without a
                // lookup.
                parentMap.put(0, 0L);
            }

            @Override
            public void callback(Task task) throws IOException {
                // A deleted task is added to the set but not written.
                if (taskIsDeleted(task)) {
                    deletedTasks.add(task.getId());

                } else if (deletedTasks.contains(task.getParentId())) {
                    // A child is dropped only when its parent came earlier in the stream. A
                    // deleted parent that arrives later does not catch children already written.
                    deletedTasks.add(task.getId());

                } else {
                    // The first transaction opens lazily, so no transaction exists when every task
                    // is skipped.
                    if (count == 0) {
                        mDao.getDatabase().beginTransaction();
                    }

                    // The local parent is resolved before the write, because syncTask stores it in
                    // the row.
                    Long parentId = getParentId(user, task);
                    syncTask(task, parentId, user);
                    addTaskObjects(task, objectTaskIds);
                    indexTaskRfids(task, rfidSettings);
                    // A task syncTask did not write (local id -1) is looked up in the database.
                    if (task.localId != -1) {
                        // Written tasks are cached so their children later in the stream resolve
                        // without a query.
                        parentMap.put(task.getId(), task.localId);
                    }
                    count++;
                    // With 250 written tasks, commits happen after 100 and after 200. The last 50
                    // are committed once getTasks returns.
                    if (count % TRANSACTION_BATCH == 0) {
                        mDao.getDatabase().setTransactionSuccessful();
                        mDao.getDatabase().endTransaction();
                        Log.v(TAG, "Flushing transaction");
                        mDao.getDatabase().beginTransaction();
                    }
                }
            }

            // Resolves a server parent id to a local id, first from the cache and then from the
            // database, caching what it finds. An unknown parent yields 0, so the task is stored
            // as top level.
            private Long getParentId(User user, Task task) throws IOException {
                Long parentId = parentMap.get(task.getParentId());
                if (parentId == null) {
                    Task dbTask = mTaskDataSource.getByTaskId(task.getParentId(), user.getUserId());
                    if (dbTask != null) {
                        parentId = dbTask.localId;
                        parentMap.put(dbTask.getId(), dbTask.localId);
                    } else {
                        parentId = 0L;
                    }
                }

                return parentId;
            }
        };

        synchronized (TaskDataSource.SYNC) {
            try {
                // The first-sync offset in days from the settings is passed to the loader.
                mLoader.getTasks(tc, mSettings.userSettings.programSettings.firstSyncOffsetDays);
                // Commits the last partial batch. An earlier exception skips this, and the open
                // batch then rolls back while batches committed before it stay.
                if (mDao.getDatabase().inTransaction()) {
                    Log.d(TAG, "Setting transaction successful");
                    mDao.getDatabase().setTransactionSuccessful();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error", e);
                // After an error no deletions are queued, because the stream may have ended early.
                deletedTasks.clear();
                result.stats.numIoExceptions++;

            } finally {
                final SQLiteDatabase database = mDao.getDatabase();
                // Only an open transaction is ended, because the callback may never have opened
                // one.
                if (database.inTransaction()) {
                    Log.d(TAG, "Ending transaction");
                    database.endTransaction();
                }
            }
        }

        // The delete goes into the shared operation list and runs with the batch in
        // doDownloadTasks.
        if (!deletedTasks.isEmpty()) {
            operations.add(ContentProviderOperation.newDelete(DBTaskContentProvider.CONTENT_URI)
                    .withSelection(DBTaskDao.Properties.UserId.columnName + "=? and " + DBTaskDao.Properties.TaskId.columnName +
                                    String.format(" in (%s)", Joiner.on(",").join(deletedTasks)),
                            new String[]{String.valueOf(user.getUserId())})
                    .build());
        }
    }

    /**
     * Treats a task as deleted when its state is STATUS_DELETED or its user status is
     * STATE_ARCHIVE. A top-level task also counts when its finish date parses and lies before the
     * history cutoff. With 30 history days, a top-level task finished 40 days ago counts and a
     * subtask finished then does not.
     */
    private boolean taskIsDeleted(Task task) {
        DateTime end = getTaskHistoryDays();
        String finishedDate = task.getFinishDate();
        boolean deleted = Task.STATUS_DELETED.equals(task.state) || Task.STATE_ARCHIVE.equals(task.userStatus);
        // Only tasks with parent 0 are judged by age.
        if (task.getParentId() == 0) {
            deleted = deleted || DateTime.isParseable(finishedDate)
                    && end.gt(new DateTime(finishedDate));
        }
        return deleted;
    }

    private void addTaskObjects(Task t, Set<Integer> objectTaskIds) {
        final Iterable<Integer> ids = getTaskObjectIds(t);
        Iterables.addAll(objectTaskIds, ids);
    }

    /**
     * Cutoff for old tasks: now minus the configured history days in the user's time zone. A
     * setting of 0 means ten years, i.e. 3650 days.
     */
    private DateTime getTaskHistoryDays() {
        final int taskHistoryDays = mSettings.userSettings.programSettings.taskHistoryDays;
        return DateTime.now(mUserTimeZone.getTimeZoneObject()).minusDays(taskHistoryDays == 0 ? 365 * 10 : taskHistoryDays);
    }

    /**
     * Writes a downloaded task only when no row exists for the user and server id, or when the
     * existing row has no pending upload. Local changes that are still waiting are never
     * overwritten. An existing row's local id and event id are reused, so insertOrReplace replaces
     * that same row and keeps its event link. Only on a write is task.localId set, to the id
     * returned.
     */
    private void syncTask(Task task, Long localParentId, User user) throws JsonProcessingException {
        Cursor cursor = mDao.getDatabase().rawQuery(SQL, new String[]{String.valueOf(user.getUserId()), String.valueOf(task.getId())});
        boolean newTask = false;
        Long id = null;
        Long eventId = null;
        try {
            // At most one row is read; the query matches on user and server task id.
            if (cursor.moveToNext()) {
                boolean needUpload = cursor.getInt(0) != 0;
                // Despite its name, the flag here means the row may be overwritten, which is true
                // when it has no pending upload.
                newTask = !needUpload;
                id = cursor.getLong(1);
                eventId = cursor.getLong(2);
            } else {
                newTask = true;
            }

        } finally {
            cursor.close();
        }

        if (newTask) {
            // This runs before serialization, so the stored JSON reflects whatever it changes in
            // the task.
            TaskDataSource.cleanTaskObjects(task);
            DBTask dbTask = new DBTask();
            // The id is null for a task seen for the first time, which lets the DAO assign one.
            dbTask.setId(id);
            dbTask.setUserId(user.getUserId());
            dbTask.setTaskId(task.getId());
            dbTask.setJsonObject(Json.writer().writeValueAsString(task));
            dbTask.setLocalParentTaskId(localParentId);
            dbTask.setAutoStatusChange("1".equals(task.getAutoStatusChange()));
            dbTask.setTracking("1".equals(task.getTracking()));
            dbTask.setNeedUpload(false);
            dbTask.setDeleted(Boolean.FALSE);
            dbTask.setName(task.getName());
            dbTask.setParentTaskId(task.getParentId());
            dbTask.setStatusGroupId(task.getStatusGroupId());
            dbTask.setTaskType(task.getTypeId());
            // A task without an earlier row starts with event id -1.
            dbTask.setEventId(eventId == null ? -1 : eventId);
            dbTask.setOrderIndex(task.getOrderIndex());

            final DateTime finished;
            // An unparseable finish date is stored as null. A parseable one is converted to
            // milliseconds in the user's time zone.
            if (DateTime.isParseable(task.getFinishDate())) {
                finished = new DateTime(task.getFinishDate());
            } else {
                finished = null;
            }

            if (finished != null) {
                dbTask.setFinishedDate(new Date(finished.getMilliseconds(mUserTimeZone.getTimeZoneObject())));
            } else {
                dbTask.setFinishedDate(null);
            }
            task.localId = mDao.insertOrReplace(dbTask);
        }
    }

    /**
     * Joins the target, route and object id strings into one Iterable and converts each with
     * Functions.TO_INTEGER. Iterables.transform is lazy, so the conversion happens when
     * addTaskObjects copies the ids.
     */
    private Iterable<Integer> getTaskObjectIds(Task t) {
        Iterable<String> concat = Iterables.concat(t.getTargetId(), t.getRoutesId(), t.getObjectsId());
        return Iterables.transform(concat, Functions.TO_INTEGER);
    }

    /**
     * Parses the stored JSON and adds the local id, local parent id and event id from the row's
     * columns.
     */
    private Task convertToTask(DBTask entity) throws IOException {
        Task task = mReader.readValue(entity.getJsonObject());
        task.localId = entity.getId();
        task.localParentId = entity.getLocalParentTaskId();
        task.eventId = entity.getEventId();
        return task;
    }

    /**
     * For each signature column group of the task's type, and each row of that group's table in
     * the current task, copies the current task's values for that group into the same row of the
     * given task, overwriting equal keys. Rows missing from the given task are skipped. If loading
     * the groups fails, the given task is left unchanged.
     */
    public void replaceTaskSignaturesFromCurrentTask(Task task, Task selectedTask) {
        try {
            List<ColumnGroup> signatures = mTableManager.getByColumnGroupUICode(task.getTypeId(),
                    "SIGNATURE");
            Log.v(TAG, "Got Signature ColumnGroups: " + signatures.size());
            for (ColumnGroup signature : signatures) {
                final String tid = String.valueOf(signature.table.id);
                for (String rowId : task.getValues().getRows(tid)) {
                    final Values.ColumnGroupValueMap cgvMap = task.getValues().getColumnGroupValueMap(tid, rowId);
                    final Values.ColumnGroupValueMap cgvMap1 = selectedTask.getValues().getColumnGroupValueMap(tid, rowId);
                    // A row absent from the replayed change is left alone.
                    if (cgvMap1 != null) {
                        // replace signature value
                        final Values.ColumnValueMap originalValueMap = cgvMap.get(String.valueOf(signature.id));
                        final Values.ColumnValueMap valueMap = cgvMap1.get(String.valueOf(signature.id));
                        if (valueMap != null) {
                            Log.v(TAG, "Replacing ColumnGroupValueMap " + originalValueMap.toString() + " with " + valueMap.toString());
                            // The current task's entries are put into the change's map, so they
                            // win over the change's entries on the same keys.
                            valueMap.putAll(originalValueMap);
                            Log.v(TAG, "Replaced: " + valueMap.toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Number of written tasks per committed transaction while streaming changed tasks.
     */
    private static final int TRANSACTION_BATCH = 100;

    /**
     * One reader for Task JSON, used by the uploader and by convertToTask. Jackson's ObjectReader
     * is immutable and can be shared between threads.
     */
    private final ObjectReader mReader = Json.reader(Task.class);

    /**
     * shutdownNow interrupts the running definition and attribute jobs and drops the queued one.
     */
    public void stop() {
        mExecutorService.shutdownNow();
    }
}

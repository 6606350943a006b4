/*
 * Stores and queries the app's tasks, which form a tree linked by local parent ids, in a local
 * database reached both through a content provider and through greenDAO DAOs. Each task's full
 * state is kept as a JSON string that Jackson reads and writes. Writes go through save, which
 * serializes a copy of the task, records a change row when the JSON differs and flags the row for
 * upload. It then starts a server sync, either at once or after a 15-second debounce, and passes
 * each task to calendar sync. Saves touching the same local ids take turns through the shared
 * static SYNC set via acquire and release. Child queries underpin numbered child creation,
 * lunch-break insertion, sibling status checks, subtree soft-deletes and tracking of task objects
 * and PDF links.
 */
package eu.rallanor.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostApplication;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.ColumnGroup;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.calendar.CalendarSync;
import eu.rallanor.callback.Callback;
import eu.rallanor.dao.DBTask;
import eu.rallanor.dao.DBTaskChange;
import eu.rallanor.dao.DBTaskChangeDao;
import eu.rallanor.dao.DBTaskContentProvider;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.DBTaskObject;
import eu.rallanor.dao.DBTaskObjectDao;
import eu.rallanor.dao.DBTaskPdf;
import eu.rallanor.dao.DBTaskPdfDao;
import eu.rallanor.dao.DaoSession;
import eu.rallanor.dao.User;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.json.Json;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.TaskAccessRightsEvent;
import eu.rallanor.task.json.TaskObjectJsonResponse;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.task.type.json.TaskType;
import eu.rallanor.utils.CloseableIterator;
import eu.rallanor.utils.MapPostDataLoader;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Singleton scope means the cached queries, the DAOs and the debounced sync job are shared by
 * every user of this bean in the app.
 */
@EBean(scope = EBean.Scope.Singleton)
public class TaskDataSource {
    /**
     * Holds the local ids that save is currently writing, and also serves as the monitor for
     * acquire, release and deleteTasks. A synchronized set locks on itself, so synchronized blocks
     * on SYNC also exclude its own add and remove calls.
     */
    public static final Set<Long> SYNC = Collections.synchronizedSet(new HashSet<Long>());
    public final static String LUNCH_NAME = "Pusdienas pārtraukums";
    private static final String SYNC_JOB_ID = "TASK_DATA_SOURCE_SYNC_JOB";
    private static final String TAG = "TaskDataSource";
    /**
     * Delay in milliseconds before the debounced sync runs; every call to sync restarts this
     * delay.
     */
    private static final int UPDATE_DELAY = 15000;
    private static final ObjectReader TASK_READER = Json.reader(Task.class);
    /**
     * Sibling sort order: order index first, with created date and then id used only to break
     * ties. This keeps tasks with equal order indexes in a fixed relative order.
     */
    public static final Ordering<Task> ORDER_INDEX_ORDERING = Ordering.compound(Arrays.asList(TaskComparators.ORDER_INDEX_COMPARATOR,
            TaskComparators.CREATED_DATE_COMPARATOR, TaskComparators.ID_COMPARATOR));
    @App
    MapPostApplication mApp;
    @Bean
    CalendarSync mCalendarSync;
    @RootContext
    Context mContext;
    @Bean
    TaskSync mTaskSync;
    @Bean
    UserManager mUserManager;
    @Bean
    TaskStatusManager mStatusManager;
    @Bean
    StatusGroupManager mStatusGroupManager;
    @Bean
    MapPostDataLoader mLoader;
    @Bean
    public UserTimeZone mUserTimeZone;
    @Bean
    TableManager mTableManager;
    ContentResolver mContentResolver;
    DBTaskDao mDao;
    DBTaskObjectDao mObjectDao;
    DBTaskChangeDao mChangeDao;
    DBTaskPdfDao mPdfDao;
    /**
     * Projection shared by every Task-returning content-provider query. getTask, getByEventId and
     * TaskCursorIterator read column 0 as JSON, 1 as local id, 2 as local parent id and 3 as event
     * id, so reordering this array breaks all of them.
     */
    private final String[] mColumns = {DBTaskDao.Properties.JsonObject.columnName,
            DBTaskDao.Properties.Id.columnName, DBTaskDao.Properties.LocalParentTaskId.columnName,
            DBTaskDao.Properties.EventId.columnName};
    /**
     * Bound against the Deleted column in content-provider queries to select only rows that are
     * not deleted.
     */
    private final String mZero = "0";
    /**
     * Built once in initCachedQueries. Each use takes a forCurrentThread instance and binds
     * parameter 0 on it, so threads never share binding state.
     */
    private CountQuery<DBTask> mChildrenCountQuery;
    private Query<DBTask> mAutoStatusChangeQuery;
    private Query<DBTask> mNeedToUploadQuery;

    /**
     * Blocks until none of the given ids is held, then claims all of them at once, so two saves
     * touching the same task run one after the other. Every call must be paired with release even
     * on failure, or waiters block forever. Example: thread A holds {5, 7}; thread B calling
     * acquire({7, 9}) waits until A releases, then holds {7, 9}.
     */
    public static void acquire(final Set<Long> ids) throws InterruptedException {
        synchronized (SYNC) {
            // The overlap is rechecked after each wake-up, because notifyAll wakes every waiter
            // and another one may already have claimed overlapping ids.
            while (!Sets.intersection(ids, SYNC).isEmpty()) {
                Log.d(TAG, "Waiting for release: " + Arrays.toString(ids.toArray(new Long[0])));
                SYNC.wait();
            }

            Log.d(TAG, "Adding IDs to SYNC: " + Arrays.toString(ids.toArray(new Long[0])));
            SYNC.addAll(ids);
        }
    }

    /**
     * True when the task's database row has at least one linked PDF row, such as the one savePdf
     * writes.
     */
    public boolean hasInvoices(Task task) {
        DBTask t = mDao.load(task.localId);
        return !t.getDBTaskPdfList().isEmpty();
    }

    /**
     * Drops the ids and wakes every waiting acquire so each can recheck its own overlap.
     */
    public static void release(final Set<Long> ids) {
        synchronized (SYNC) {
            SYNC.removeAll(ids);
            Log.d(TAG, "Removing IDs from SYNC: " + Arrays.toString(ids.toArray(new Long[0])));

            SYNC.notifyAll();
        }
    }

    /**
     * Runs once after AndroidAnnotations has injected the fields. The DAOs and cached queries must
     * exist before any other method here is called.
     */
    @AfterInject
    void init() {
        mContentResolver = mContext.getContentResolver();
        DaoSession session = mApp.getDaoSession();
        mDao = session.getDBTaskDao();
        mObjectDao = session.getDBTaskObjectDao();
        mChangeDao = session.getDBTaskChangeDao();
        mPdfDao = session.getDBTaskPdfDao();
        initCachedQueries();
    }

    void initCachedQueries() {
        initChildrenCountQuery();
        initAutoStatusChangeQuery();
        initNeedToUploadQuery();
    }

    /**
     * Counts non-deleted rows whose local parent id equals parameter 0. The 0 placed here is only
     * a placeholder that getChildrenCount replaces. Unlike getChildrenIterator, this count has no
     * user filter.
     */
    void initChildrenCountQuery() {
        QueryBuilder<DBTask> builder = mDao.queryBuilder();

        builder.where(DBTaskDao.Properties.LocalParentTaskId.eq(0),
                DBTaskDao.Properties.Deleted.eq("FALSE"));

        mChildrenCountQuery = builder.buildCount();
    }

    /**
     * Selects non-deleted tasks of the user in parameter 0 that are flagged for automatic status
     * change. getAutoStatusChangeQuery binds the user per call.
     */
    void initAutoStatusChangeQuery() {
        mAutoStatusChangeQuery = mDao.queryBuilder().where(DBTaskDao.Properties.UserId.eq(0),
                DBTaskDao.Properties.Deleted.eq("FALSE"), DBTaskDao.Properties.AutoStatusChange.eq("TRUE")).build();
    }

    /**
     * Selects rows of the user in parameter 0 that have NeedUpload set, deleted rows included;
     * deleteTasks also flags deleted tasks for upload.
     */
    void initNeedToUploadQuery() {
        mNeedToUploadQuery = mDao.queryBuilder().where(DBTaskDao.Properties.UserId.eq(0),
                DBTaskDao.Properties.NeedUpload.eq("TRUE")).build();
    }

    /**
     * Drains getChildrenIterator into a list and closes the cursor even if reading fails. With no
     * logged-in user the iterator is null and the list comes back empty. Rows arrive in the
     * provider's default order; getChildrenOrdered gives sibling order.
     */
    public List<Task> getChildren(long parentId) {
        List<Task> ret = new ArrayList<>();
        CloseableIterator<Task> iterator = getChildrenIterator(parentId);
        if (iterator != null) {
            try {
                while (iterator.hasNext()) {
                    ret.add(iterator.next());
                }
            } finally {
                iterator.close();
            }
        }
        return ret;
    }

    public List<Task> getChildrenOrdered(long parentId) {
        return ORDER_INDEX_ORDERING.sortedCopy(getChildren(parentId));
    }

    public List<Task> getChildrenOrdered(Task parent) {
        return getChildrenOrdered(parent.localId);
    }

    /**
     * Queries the non-deleted direct children of parentId that belong to the logged-in user. It
     * returns null when no user is logged in, so callers must check. Each call also re-posts the
     * user's task access rights as a sticky event, so subscribers that register later still
     * receive them. The caller owns the returned iterator and must close it.
     */
    public CloseableIterator<Task> getChildrenIterator(long parentId) {
        CloseableIterator<Task> result = null;

        User user = mUserManager.getLoggedInUser();

        if (user != null) {
            if (user.getTaskAccessRights() != null) {
                EventBus.getDefault()
                        .postSticky(new TaskAccessRightsEvent(user.getTaskAccessRights()));
            }

            Cursor query = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            mColumns,
                            DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                    "=? and " + DBTaskDao.Properties.LocalParentTaskId.columnName + "=?",
                            new String[]{mZero,
                                    String.valueOf(user.getUserId()),
                                    String.valueOf(parentId)
                            },
                            // Default sort order
                            null);

            result = new TaskCursorIterator(query);
        }

        return result;
    }

    /**
     * Uses the same filter as getChildrenIterator, but rows come sorted by order index descending.
     * allSiblingsAreFinishedOrProblem walks siblings through this method.
     */
    public CloseableIterator<Task> getChildrenIteratorReverseOrder(long parentId) {
        CloseableIterator<Task> result = null;

        User user = mUserManager.getLoggedInUser();

        if (user != null) {
            if (user.getTaskAccessRights() != null) {
                EventBus.getDefault()
                        .postSticky(new TaskAccessRightsEvent(user.getTaskAccessRights()));
            }

            Cursor query = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            mColumns,
                            DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                    "=? and " + DBTaskDao.Properties.LocalParentTaskId.columnName + "=?",
                            new String[]{mZero,
                                    String.valueOf(user.getUserId()),
                                    String.valueOf(parentId)
                            },
                            DBTaskDao.Properties.OrderIndex.columnName + " desc");

            result = new TaskCursorIterator(query);
        }

        return result;
    }

    /**
     * Counts non-deleted tasks under parentId for all users. forCurrentThread gives this thread
     * its own query instance, so binding the parameter cannot collide with other threads.
     */
    public long getChildrenCount(long parentId) {
        CountQuery<DBTask> query = mChildrenCountQuery.forCurrentThread();
        query.setParameter(0, parentId);
        return query.count();
    }

    public Task getProcessingChild(long parentId) {
        return getProcessingChild(parentId, false);
    }

    public Task getProcessingChildRecursive(long parentId) {
        return getProcessingChild(parentId, true);
    }

    /**
     * Picks one of the logged-in user's top-level tasks whose from-date falls on the current day
     * and whose status is not the default one, then returns that task's first child. Returns null
     * when no user is logged in or no task qualifies.
     */
    public Task getCurrentDayTaskParkingPlace() {
        List<Task> taskList = new ArrayList<Task>();

        User user = mUserManager.getLoggedInUser();
        if (user == null) {
            return null;
        }
        List<Integer> ids = getParentTaskIds(user);
        for (Integer id : ids) {
            try {
                Task task = getByTaskId(id, user.getUserId());
                // The from-date is parsed with the pattern "yyyy-MM-dd H:m". A missing task, a
                // parse error or a null date all land in the empty catch below, and that id is
                // simply skipped.
                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd H:m");
                Date dateObj = new Date();
                if (DateUtils.isSameDay(dateObj, curFormater.parse(task.getFromDate()))) {
                    if(task.getStatus() != Task.DEFAULT_STATUS_DEFAULT) {
                        taskList.add(task);
                    }
                }
            } catch (Exception e) {
            }
        }


        Task latvijasPastaTask = null;
        // With several candidates, the first started or restarted one wins. Otherwise, or when
        // there is only one candidate, the first candidate in getParentTaskIds order is used.
        if (taskList.size() > 1) {
            for (final Task task : taskList) {
                if (task.getStatus() == Task.DEFAULT_STATUS_STARTED ||
                        task.getStatus() == Task.DEFAULT_STATUS_RESTARTED) {
                    latvijasPastaTask = task;
                    break;
                }
            }

        }

        if (!taskList.isEmpty() && latvijasPastaTask == null) {
            latvijasPastaTask = taskList.get(0);
        } else if (taskList.isEmpty() && latvijasPastaTask == null) {
            return null;
        }

        return getParkingChild(latvijasPastaTask);
    }

    /**
     * Returns the first child in the provider's default order, or null when there are none; the
     * cursor is closed before returning.
     */
    private Task getParkingChild(Task task) {
        CloseableIterator<Task> childrenIterator = getChildrenIterator(task.localId);
        try {
            return childrenIterator.hasNext() ? childrenIterator.next() : null;
        } finally {
            childrenIterator.close();
        }
    }

    /**
     * Scans children in provider order for the first one assigned to the logged-in user and in a
     * processing status. In recursive mode, a matching child that has children of its own is
     * descended into, and the result is the deepest match. That result can be null if no
     * grandchild qualifies, since the search does not fall back to the child. Example: parent,
     * then A (processing, with children), then A1 (processing) gives A1 recursively and A
     * otherwise.
     */
    private Task getProcessingChild(long parentId, boolean recursive) {
        User user = mUserManager.getLoggedInUser();

        if (user != null) {
            final long uid = user.getUserId();
            CloseableIterator<Task> childrenIterator = getChildrenIterator(parentId);

            try {
                while (childrenIterator.hasNext()) {
                    Task child = childrenIterator.next();

                    if ((child.getUserId() != null) &&
                            uid == child.getUserId() &&
                            mStatusGroupManager.isProcessing(child)) {
                        return recursive && getChildrenCount(child.localId) > 0 ? getProcessingChild(child.localId, true) : child;
                    }
                }
            } finally {
                childrenIterator.close();
            }
        }

        return null;
    }

    /**
     * Returns null when no non-deleted row has this local id; JSON parse errors propagate as
     * IOException.
     */
    public Task getById(long id) throws IOException {
        Cursor query = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.Id.columnName + "=? and " + DBTaskDao.Properties.Deleted.columnName +
                                "=?",
                        new String[]{String.valueOf(id),
                                mZero
                        },
                        // Default sort order
                        null);

        try{
            return getTask(query);
        } finally {
            query.close();
        }
    }

    /**
     * The ids are joined straight into the SQL IN list, so 3 and 8 become "in (3,8)". The caller
     * must close the returned iterator.
     */
    public CloseableIterator<Task> getByIds(Iterable<Long> ids) {
        Cursor query = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.Id.columnName + " in (" + Joiner.on(",").join(ids) + ") and " +
                                DBTaskDao.Properties.Deleted.columnName + "=?",
                        new String[]{mZero},
                        // Default sort order
                        null);

        return new TaskCursorIterator(query);
    }

    /**
     * Matches the server-side task id (the TaskId column) scoped to the given user, not the local
     * row id.
     */
    public Task getByTaskId(int taskId, long userId) throws IOException {
        Cursor query = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                "=? and " + DBTaskDao.Properties.TaskId.columnName + "=?",
                        new String[]{mZero,
                                String.valueOf(userId),
                                String.valueOf(taskId)
                        },
                        // Default sort order
                        null);

        try {
            return getTask(query);
        } finally {
            query.close();
        }
    }

    public Task getByTaskId(int taskId) throws IOException {
        User user = mUserManager.getLoggedInUser();

        return user != null ? getByTaskId(taskId, user.getUserId()) : null;
    }

    /**
     * Each getTask call advances the cursor by one row, so the loop reads rows one at a time into
     * an immutable list. The list is empty when no user is logged in.
     */
    public List<Task> getByTaskIds(Iterable<Integer> taskIds) throws IOException {
        ImmutableList.Builder<Task> builder = ImmutableList.builder();
        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            Cursor query = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            mColumns,
                            DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                    "=? and " + DBTaskDao.Properties.TaskId.columnName + " in (" + Joiner.on(",").join(taskIds) +
                                    ")",
                            new String[]{mZero,
                                    String.valueOf(user.getUserId())
                            },
                            // Default sort order
                            null);

            try {
                while (query.getCount() > 0 && !query.isLast()) {
                    builder.add(getTask(query));
                }
            } finally {
                query.close();
            }
        }

        return builder.build();
    }

    /**
     * Moves to the next row and builds a Task from it, returning null when no row is left. Local
     * id, parent id and event id come from their own columns and overwrite whatever the JSON held.
     */
    private Task getTask(Cursor query) throws IOException {
        Task ret = null;
        if (query.moveToNext()) {
            ret = TASK_READER.readValue(query.getString(0));
            ret.localId = query.getLong(1);
            ret.localParentId = query.getLong(2);
            ret.eventId = query.getLong(3);
        }

        return ret;
    }

    /**
     * The projection carries a distinct prefix so each type value is meant to come back once; the
     * HashSet drops any duplicates regardless. Returns an empty set without a logged-in user.
     */
    public Set<Integer> getChildrenTypes(long hierarchyId) {
        Set<Integer> ret = Sets.newHashSet();
        User user = mUserManager.getLoggedInUser();

        if (user != null) {
            Cursor cursor = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            new String[]{"distinct " + DBTaskDao.Properties.TaskType.columnName},
                            DBTaskDao.Properties.UserId.columnName + "=? and " + DBTaskDao.Properties.Deleted.columnName +
                                    "=? and " + DBTaskDao.Properties.LocalParentTaskId.columnName + "=?",
                            new String[]{String.valueOf(user.getUserId()),
                                    mZero,
                                    String.valueOf(hierarchyId)},
                            // Default sort order
                            null);

            while (cursor.moveToNext()) {
                ret.add(cursor.getInt(0));
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Soft-deletes each given task together with its whole subtree: rows are flagged Deleted and
     * NeedUpload rather than removed, so the next sync can send the deletion. While the SYNC
     * monitor is held, acquire and release calls on other threads wait until the batch is applied.
     * Calendar events of all collected tasks are deleted first. Then one update operation per
     * given task is applied as a single batch, and a delayed sync is scheduled.
     */
    public void deleteTasks(Task... tasks) throws RemoteException, OperationApplicationException {
        synchronized (TaskDataSource.SYNC) {
            ArrayList<ContentProviderOperation> batch = Lists.newArrayListWithExpectedSize(tasks.length);
            List<Long> localIds = Lists.newArrayList();
            List<Long> eventIds = Lists.newArrayList();
            ArrayDeque<Task> deque = new ArrayDeque<>();
            for (Task task : tasks) {
                // localIds restarts for each given task so each operation covers only its own
                // subtree. eventIds keeps accumulating across all tasks for the single calendar
                // delete.
                localIds.clear();
                deque.clear();
                deque.push(task);

                while (!deque.isEmpty()) {
                    Task t = deque.pop();
                    localIds.add(t.localId);

                    // An event id of -1 marks a task with no calendar event.
                    if (t.eventId != -1L) {
                        eventIds.add(t.eventId);
                    }

                    // Queuing the children makes the loop visit every descendant.
                    // getChildrenOrdered returns only the logged-in user's non-deleted children.
                    deque.addAll(getChildrenOrdered(t));
                }

                batch.add(ContentProviderOperation
                        .newUpdate(DBTaskContentProvider.CONTENT_URI).withValue(
                                DBTaskDao.Properties.Deleted.columnName, true).withValue(
                                DBTaskDao.Properties.NeedUpload.columnName, true).withSelection(
                                DBTaskDao.Properties.Id.columnName + " in (" + Joiner.on(",").join(localIds) + ")",
                                null).build());
            }

            if (!eventIds.isEmpty()) {
                mCalendarSync.delete(eventIds);
            }

            if (!batch.isEmpty()) {
                apply(batch);
                sync();
            }
        }
    }

    public List<TaskObject> getTaskObjects(Task task, Collection<Integer> taskObjectIds) {
        return getTaskObjects(task, taskObjectIds.toArray(new Integer[0]));
    }

    /**
     * Local rows are tried first. If any id matches, only the local rows are returned, even when
     * some ids are missing locally. Only when nothing matched and at least one id was given are
     * the objects fetched through mLoader instead. Parse and fetch failures are logged and leave
     * those objects out, so the result can be shorter than the id list.
     */
    public List<TaskObject> getTaskObjects(Task task, Integer... taskObjectIds) {
        List<TaskObject> resultObjects = new ArrayList<>();
        QueryBuilder<DBTaskObject> qb = mObjectDao.queryBuilder();

        List<DBTaskObject> resultDbObjects = qb.where(DBTaskObjectDao.Properties.TaskObjectId.in(Arrays.asList(taskObjectIds)))
                .list();
        if (!resultDbObjects.isEmpty()) {
            for (DBTaskObject dbTaskObject : resultDbObjects) {
                try {
                    TaskObject taskObject = Json.reader(TaskObject.class, task).readValue(dbTaskObject.getJsonObject());
                    if (taskObject != null) {
                        resultObjects.add(taskObject);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error deserializing Task Object", e);
                }
            }
        } else {
            try {
                if (taskObjectIds.length > 0) {
                    TaskObjectJsonResponse taskObjects = mLoader.getTaskObjects(task, taskObjectIds);
                    if (taskObjects != null) {
                        resultObjects.addAll(taskObjects.taskObjects);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error fetching task objects", e);
            }

        }

        return resultObjects;
    }

    /**
     * Notifies observers and syncs immediately, because sync=true leads to doSync.
     */
    public void save(Task... tasks) throws JsonProcessingException {
        save(true, true, false, tasks);
    }

    /**
     * With sync true the server sync runs at once; with false it goes through the 15-second
     * debounce.
     */
    public void save(boolean doNotify, boolean sync, Task... tasks) throws JsonProcessingException {
        save(doNotify, sync, false, tasks);
    }

    /**
     * Never syncs immediately; only the debounced sync is scheduled.
     */
    public void save(boolean doNotify, Task... tasks) throws JsonProcessingException {
        save(doNotify, false, false, tasks);
    }

    /**
     * Persists the tasks while holding their local ids via acquire and release. For each non-null
     * task a copy is serialized. A local id of -1 creates a new row with server id -1 and not
     * deleted; any other id updates its row and keeps the stored server id; a row missing from the
     * database is skipped. The row is always flagged for upload, and a change record is written
     * only when the JSON differs from the stored JSON. dontSync skips syncing entirely; otherwise
     * sync=true runs doSync at once and sync=false schedules the debounced sync.
     */
    public void save(final boolean doNotify, boolean sync, boolean dontSync, Task... tasks) throws JsonProcessingException {
        Set<Long> taskIds = new HashSet<>();

        for (Task t : tasks) {
            taskIds.add(t.localId);
        }

        try {
            TaskDataSource.acquire(taskIds);
        } catch (InterruptedException ie) {
        }

        try {
            User user = mUserManager.getLoggedInUser();

            // Without a logged-in user nothing is written, notified or synced.
            if (user != null) {
                ObjectWriter writer = Json.writer();

                for (Task t : tasks) {
                    if (t != null) {
                        Task wto = new Task(t);
                        DBTask dbTask;
                        long localId = t.localId;

                        if (localId == -1L) {
                            dbTask = new DBTask();
                            dbTask.setTaskId(-1);
                            dbTask.setDeleted(false);
                            dbTask.setLocalParentTaskId(t.localParentId);
                        } else {
                            dbTask = mDao.load(localId);

                            if (dbTask == null) {
                                continue;
                            }

                            // The server id is taken from the stored row, so a different id on the
                            // in-memory task cannot overwrite it.
                            wto.setId(dbTask.getTaskId());
                        }

                        dbTask.setUserId(user.getUserId());
                        dbTask.setParentTaskId(wto.getParentId());
                        dbTask.setName(wto.getName());
                        dbTask.setNeedUpload(true);
                        dbTask.setStatusGroupId(wto.getStatusGroupId());
                        dbTask.setTaskType(wto.getTypeId());
                        dbTask.setEventId(wto.eventId);

                        cleanTaskObjects(wto);

                        // nullToEmpty makes a null serialization compare and store as "" rather
                        // than null.
                        String json = Strings.nullToEmpty(writer.writeValueAsString(wto));

                        boolean somethingsChanged = !json.equals(dbTask.getJsonObject());

                        dbTask.setJsonObject(json);

                        // insertOrReplace returns the row id. For a new task this is how the
                        // caller's object learns its local id, so later saves of it take the
                        // update branch.
                        t.localId = wto.localId = mDao.insertOrReplace(dbTask);

                        if (somethingsChanged) {
                            writeChange(json, wto.localId, user);
                        }
                    }
                }

                // Notify and sync are decided by the array length, so they still run when every
                // task was null or skipped.
                if (doNotify && tasks.length > 0) {
                    mContentResolver.notifyChange(DBTaskContentProvider.CONTENT_URI, null);
                }

                if (tasks.length > 0) {
                    if (!sync && !dontSync) {
                        sync();
                    } else if (!dontSync) {
                        doSync();
                    }

                    // Calendar sync runs for every passed task, whatever the sync flags say.
                    for (Task task : tasks) {
                        mCalendarSync.syncTask(task);
                    }
                }
            }
        } finally {
            release(taskIds);
        }
    }

    /**
     * Nulls GeoJSON on every object, route and target object of the task. save calls this on its
     * copy before serializing, so the stored JSON carries no GeoJSON.
     */
    public static void cleanTaskObjects(Task task) {
        for (TaskObject taskObject : Iterables.concat(task.getObjects(),
                task.getRoutes(), task.getTarget())) {
            taskObject.GeoJSON = null;
        }
    }

    /**
     * Appends a history row with the local id, the current time, the user id and the saved JSON.
     * save writes one such row for each task whose JSON changed.
     */
    private void writeChange(String json, long localId, User user) {
        DBTaskChange change = new DBTaskChange();

        change.setTaskId(localId);
        change.setDate(new Date());
        change.setUserId(user.getUserId());
        change.setJsonObject(json);

        mChangeDao.insert(change);
    }

    /**
     * Debounce: the pending job is cancelled and a new one is scheduled UPDATE_DELAY out. A burst
     * of saves therefore leads to a single sync 15 seconds after the last one.
     */
    void sync() {
        cancelSync();
        invokeSync();
    }

    /**
     * Cancels queued or running jobs that carry SYNC_JOB_ID, interrupting a job that is already
     * running.
     */
    void cancelSync() {
        BackgroundExecutor.cancelAll(SYNC_JOB_ID, true);
    }

    /**
     * Runs on an AndroidAnnotations background thread after UPDATE_DELAY; the shared id is what
     * lets cancelSync find this job.
     */
    @Background(delay = UPDATE_DELAY, id = SYNC_JOB_ID)
    void invokeSync() {
        doSync();
    }

    /**
     * Runs on the caller's thread. Any pending delayed job is cleared first so the same changes
     * are not synced a second time.
     */
    void doSync() {
        Log.v("SYNCTEST", "doing sync");
        cancelSync();
        mTaskSync.sync(true);
    }

    /**
     * The operations are applied by the provider registered under the "eu.rallanor.task"
     * authority.
     */
    private void apply(ArrayList<ContentProviderOperation> operations) throws RemoteException,
            OperationApplicationException {
        mContentResolver.applyBatch("eu.rallanor.task", operations);
    }

    /**
     * True as soon as any non-deleted task of the user with Tracking=1 is in a processing status;
     * rows whose JSON fails to parse are skipped.
     */
    public boolean hasProcessingAndTrackingTask() {
        User user = mUserManager.getLoggedInUser();
        boolean result = false;

        if (user != null) {
            Cursor cursor = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            mColumns,
                            DBTaskDao.Properties.UserId.columnName + "=? " +
                                    "and " + DBTaskDao.Properties.Deleted.columnName + "=?" +
                                    " and " + DBTaskDao.Properties.Tracking.columnName + "=1",
                            new String[]{String.valueOf(user.getUserId()),
                                mZero
                            },
                            // Default sort order
                            null);

            try {
                while (cursor.moveToNext()) {
                    try {
                        Task task = TASK_READER.readValue(cursor.getString(0));

                        if (task != null) {
                            task.localId = cursor.getLong(1);

                            if (mStatusGroupManager.isProcessing(task)) {
                                result = true;
                                break;
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error deserializing task", e);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Keeps only the flagged tasks that are in a processing status and fills in their local
     * fields. Returns an empty list for a null user.
     */
    public List<Task> getAutoStatusChangeTasks(User user) {
        List<Task> ret = new ArrayList<>();

        if (user != null) {
            for (DBTask dbTask : getAutoStatusChangeQuery(user).list()) {
                try {
                    Task task = TASK_READER.readValue(dbTask.getJsonObject());

                    if (task != null) {
                        task.localId = dbTask.getId();

                        if (mStatusGroupManager.isProcessing(task)) {
                            task.localParentId = dbTask.getLocalParentTaskId();
                            task.eventId = dbTask.getEventId();
                            ret.add(task);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error deserializing task", e);
                }
            }
        }

        return ret;
    }

    /**
     * Binds the user id to parameter 0 on this thread's own copy of the cached query.
     */
    private Query<DBTask> getAutoStatusChangeQuery(User user) {
        Query<DBTask> query = mAutoStatusChangeQuery.forCurrentThread();
        query.setParameter(0, user.getUserId());
        return query;
    }

    /**
     * Returns 1 plus the task's position among the chosen parent's ordered children, or 0 when the
     * task is not among them. Example: for children ordered A, B, C and task B, the result is 2.
     */
    public Integer getTaskChildOrder(Task task) throws IOException {
        Task parent = task;

        // The loop tests the original task's type. For Latraps types it climbs until it reaches a
        // task whose local parent id is 0; otherwise the task itself is used as the parent.
        while(TaskType.isLatraps(task.getTypeId()) && Long.valueOf(parent.localParentId).intValue() != 0) {
            parent = getById(parent.localParentId);
        }

        int startIndex = 0;
        List<Task> orderedChildren = getChildrenOrdered(parent);

        for (int i = 0; i < orderedChildren.size(); i++) {
            if (orderedChildren.get(i).localId == task.localId) {
                startIndex = 1 + i;
                break;
            }
        }

        return startIndex;
    }

    /**
     * Builds a new child as a copy of the parent, where the parent is the top-level ancestor for
     * Latraps types and otherwise the task itself. The child gets fresh ids, a unique name, the
     * next order index, copies of the target, route and object id lists, zero elapsed time, and
     * timestamps in the user's time zone. Its ids of -1 mark it as unsaved, so save will insert
     * it.
     */
    public void createChild(Task task, Callback<Task> callback) throws IOException {
        User user = mUserManager.getLoggedInUser();

        if (user != null && task != null) {

            Task parent = task;

            while(TaskType.isLatraps(task.getTypeId()) && Long.valueOf(parent.localParentId).intValue() != 0) {
                parent = getById(parent.localParentId);
            }

            List<Task> children = getChildrenOrdered(parent);

            String childName = getChildName(parent, children);
            String createdDate = DateTime.now(mUserTimeZone.getTimeZoneObject()).format("YYYY-MM-DD hh:mm:ss");

            Task child = new Task(parent);
            child.localId = -1L;
            child.localParentId = parent.localId;
            child.eventId = -1L;
            child.setId(-1);
            child.setName(childName);
            child.setParentId(parent.getId());
            child.setUploadHash(null);
            child.setTargetId(Lists.newArrayList(parent.getTargetId()));
            child.setRoutesId(Lists.newArrayList(parent.getRoutesId()));
            child.setObjectsId(Lists.newArrayList(parent.getObjectsId()));
            child.setElapsedTime(0L);
            child.setFinishDate("");
            child.setOrderIndex(getOrderIndex(children));
            child.setCreatedDate(createdDate);
            child.setUpdatedDate(createdDate);
            child.setCreatedUserId(Long.valueOf(user.getUserId()).intValue());
            child.setUpdatedUserId(Long.valueOf(user.getUserId()).intValue());
            child.setStartedDate(createdDate);
            child.setStatus(0);
            child.setSubTaskCount(0);

            // For KlasDeil users the child starts with empty attribute values, which the table
            // manager then fills from the parent.
            if (mUserManager.isKlasDeil()) {
                child.setValues(new Values());
                mTableManager.copyAttributes(parent, child);
            }

            // A null sub-task count is treated as 0, so it becomes 1.
            parent.setSubTaskCount(parent.getSubTaskCount() == null ? 1 : 1 + parent.getSubTaskCount());

            // KlasDeil users get the child through the callback unsaved, and the parent's
            // incremented count is not saved here either.
            if (mUserManager.isKlasDeil()) {
                callback.onCallback(child);
            } else {
                // The parent is saved first. The child then gets its next processing status and is
                // saved, which assigns its local id before any status changes.
                save(false, false, false, new Task[]{parent});
                mStatusGroupManager.setNextProcessing(child);
                save(false, false, false, new Task[]{child});

                // The parent moves to its next processing status, and every earlier child is moved
                // to the parent's final status. Latraps-typed children go through the overload
                // that takes an extra null argument.
                int status = mStatusGroupManager.getNextProcessing(parent);
                mStatusManager.setStatus(parent, status, false, true, true, null);

                int final_status = mStatusGroupManager.getFinalStatus(parent);

                for (Task c : children) {
                    if (TaskType.isLatraps(c.getTypeId())) {
                        mStatusManager.setStatus(c, null, final_status, false, false, false, true, callback);
                    } else {
                        mStatusManager.setStatus(c, final_status, false, false, true, callback);
                    }
                }

                // When there were no earlier children, no status call receives the callback, so it
                // is invoked here directly. Otherwise it is handed to the status calls for those
                // children.
                if (children.isEmpty() && callback != null) {
                    callback.onCallback(child);
                }
            }
        }

    }

    /**
     * Returns at least 1. For example, order indexes 2 and 5 give 6; order indexes 0 and 1 give 2.
     */
    private Integer getOrderIndex(List<Task> children) {
        int currentMaxOrder = 1;

        for (final Task task : children) {
            if (1 + task.getOrderIndex() > currentMaxOrder) {
                currentMaxOrder = 1 + task.getOrderIndex();
            }
        }

        return currentMaxOrder;
    }

    /**
     * Plain numbering: "Route" and 3 give "Route 3".
     */
    String buildName(String parentName, int count) {
        return parentName + " " + count;
    }

    /**
     * A top-level parent (parent id 0) gives "Name - Chipping (n)"; any other parent gives "Name -
     * Transport" with no count.
     */
    String buildName(Task parent, int count) {
        if (parent.getParentId().equals(0)) {
            return parent.getName() + " - Chipping (" + count + ")";
        } else {
            return parent.getName() + " - Transport";
        }
    }

    /**
     * Starts with count set to the number of children plus 1. While any existing child already has
     * the candidate name, it raises count, rebuilds the name and rescans all children. Example:
     * children "Job 1" and "Job 3" give the first candidate "Job 3", which collides, so the result
     * is "Job 4".
     */
    private String getChildName(Task parent, List<Task> children) {
        int count = children.size() + 1;
        String newName = buildName(parent.getName(), count);

        if (TaskType.isKlasDeil(parent.getTypeId())) {
            newName = buildName(parent, count);
        }

        boolean duplicate;
        do {
            duplicate = false;

            for (Task c : children) {
                if (newName.equals(c.getName())) {
                    newName = buildName(parent.getName(), ++count);

                    if (TaskType.isKlasDeil(parent.getTypeId())) {
                        newName = buildName(parent, count);
                    }

                    duplicate = true;
                    break;
                }
            }
        } while (duplicate);

        return newName;
    }

    /**
     * Uses the defaults: notify and cascade on, the confirmation not skipped, no next task.
     */
    public void setTaskStatus(Context context, int status, int requestCode, Task... tasks) {
        setTaskStatus(context, status, true, true, false, requestCode, tasks);
    }

    public void setTaskStatus(Context context, int status, boolean doNotify, boolean cascade, boolean dontAsk, int requestCode, Task... tasks) {
        setTaskStatus(null, context, status, doNotify, cascade, dontAsk, requestCode, false, false, tasks);
    }

    public void setTaskStatus(Context context, int status, boolean doNotify, boolean cascade, boolean dontAsk, int requestCode, boolean forceNewTask, Task... tasks) {
        setTaskStatus(null, context, status, doNotify, cascade, dontAsk, requestCode, forceNewTask, false, tasks);
    }

    /**
     * Starts TaskStatusActivity for each task, passing its local id, the target status, the flags
     * and the optional next task. The status change itself happens in that activity, and
     * startForResult delivers its result under requestCode.
     */
    public void setTaskStatus(Task newTask, Context context, int status, boolean doNotify, boolean cascade, boolean dontAsk, int requestCode, boolean forceNewTask, boolean notifyAutoStatusChange, Task... tasks) {
        for (Task task : tasks) {
            TaskStatusActivity_.IntentBuilder_ intent = TaskStatusActivity_.intent(context)
                    .taskId(task.localId).status(status)
                    .doNotify(doNotify).cascade(cascade)
                    .dontAsk(dontAsk).notifyAutoStatusChange(notifyAutoStatusChange).nextTask(newTask);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is
            // not an Activity.
            if (forceNewTask) {
                intent.flags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Evaluated on tasks[0] in every iteration. It holds for a KlasDeil user when the
            // status counts as finished and the TASK_TYPE column equals "2"; the activity is then
            // told to wait for a result.
            boolean isKlasDeiliAndFinishToWaiting = mUserManager.isKlasDeil() && mStatusGroupManager.isFinished(tasks[0], status) && mTableManager.getColumnValueByCode(tasks[0], "TASK_TYPE").equals("2");

            if (isKlasDeiliAndFinishToWaiting) {
                intent.waitForResult(true);
            }

            intent.startForResult(requestCode);
        }

    }

    /**
     * For each ancestor up the chain, adds that ancestor's siblings (the other children of its own
     * parent) but not the ancestor itself. At the top level, local parent 0 yields the other
     * top-level tasks. Insertion order keeps the nearest level first. Example: T under P, and P
     * under G whose children are P and Q, gives Q first, followed by whatever collectParents(P)
     * adds. Removing the parent relies on Task.equals.
     */
    public Set<Task> collectParents(Task task) throws IOException {
        Set<Task> ret = new LinkedHashSet<>();

        if (task.localParentId != 0L) {
            Task parent = getById(task.localParentId);

            if (parent != null) {
                ret.addAll(getChildren(parent.localParentId));
                ret.remove(parent);
                ret.addAll(collectParents(parent));
            }
        }

        return ret;
    }

    /**
     * The subtree is checked only when the given status counts as finished for the task. It then
     * walks the task itself and all descendants and returns false on the first one with status 0.
     * Any other status returns true without looking.
     */
    public boolean noChildrenWithDefaultStatus(Task task, Integer status) {
        if (mStatusGroupManager.isFinished(task, status)) {
            Stack<Task> stack = new Stack<>();
            stack.push(task);

            while (!stack.isEmpty()) {
                Task task1 = stack.pop();

                if (task1.getStatus().equals(0)) {
                    return false;
                }

                stack.addAll(getChildrenOrdered(task1));
            }
        }

        return true;
    }

    /**
     * Returns raw DBTask rows, deleted ones included, or an immutable empty list when user is
     * null.
     */
    public List<DBTask> getNeedToUploadTasks(User user) {
        List<DBTask> ret;

        if (user != null) {
            Query<DBTask> query = mNeedToUploadQuery.forCurrentThread();
            query.setParameter(0, user.getUserId());
            ret = query.list();
        } else {
            ret = Collections.emptyList();
        }

        return ret;
    }

    /**
     * Iterates all non-deleted tasks of the user at any depth. user must not be null, and the
     * caller closes the iterator.
     */
    public CloseableIterator<Task> taskIterator(User user) {
        Cursor query = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                "=?",
                        new String[]{mZero,
                                String.valueOf(user.getUserId())
                        },
                        // Default sort order
                        null);

        return new TaskCursorIterator(query);
    }

    /**
     * Same as taskIterator(User), narrowed to one task type.
     */
    public CloseableIterator<Task> taskIterator(User user, int taskType) {
        Cursor query = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                "=? and " + DBTaskDao.Properties.TaskType.columnName + "=?",
                        new String[]{mZero,
                                String.valueOf(user.getUserId()),
                                String.valueOf(taskType)
                        },
                        // Default sort order
                        null);

        return new TaskCursorIterator(query);
    }

    /**
     * Only event ids greater than 0 are returned, so the -1 that marks "no event" is excluded.
     */
    public List<Long> getEventIds(User user) {
        List<Long> ret = Lists.newArrayList();

        if (user != null) {
            Cursor cursor = mContentResolver
                    .query(DBTaskContentProvider.CONTENT_URI,
                            new String[]{DBTaskDao.Properties.EventId.columnName},
                            DBTaskDao.Properties.Deleted.columnName + "=? and " + DBTaskDao.Properties.UserId.columnName +
                                    "=? and " + DBTaskDao.Properties.EventId.columnName + ">0",
                            new String[]{mZero,
                                    String.valueOf(user.getUserId())
                            },
                            // Default sort order
                            null);

            try {
                while (cursor.moveToNext()) {
                    ret.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Takes the first row with this event id, without any user or deleted filter, and returns null
     * when none exists.
     */
    public Task getByEventId(Long id) throws IOException {
        Task ret = null;

        Cursor cursor = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        mColumns,
                        DBTaskDao.Properties.EventId.columnName + "=?",
                        new String[]{String.valueOf(id)
                        },
                        // Default sort order
                        null);

        try {
            if (cursor.moveToNext()) {
                Task task = TASK_READER.readValue(cursor.getString(0));

                if (task != null) {
                    task.localId = cursor.getLong(1);
                    task.localParentId = cursor.getLong(2);
                    task.eventId = cursor.getLong(3);
                    ret = task;
                }
            }
        } finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Rows of any user, deleted or not, whose event id is absent from the given list get event id
     * -1. A null or empty list changes nothing rather than clearing every row.
     */
    public void resetEventIds(final List<Long> eventIds) {
        if (eventIds != null && !eventIds.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(DBTaskDao.Properties.EventId.columnName, Long.valueOf(-1L));
            mContentResolver.update(DBTaskContentProvider.CONTENT_URI,
                    values,
                    DBTaskDao.Properties.EventId.columnName
                            + " not in (" + Joiner.on(",").join(eventIds) + ")",
                    null);
        }
    }

    /**
     * Posts a non-sticky event carrying the parent's local id, but only for a finished Latraps
     * subtask that has a parent; otherwise it does nothing.
     */
    public void showLatrapsChild(Task task, boolean showRouteSelector) {
        if (task != null && TaskType.isLatrapsSubtaskTask(task.getTypeId())
                && task.localParentId != 0L
                && mStatusGroupManager.isFinished(task)) {
            EventBus.getDefault().post(
                    new ShowTaskWithRouteSelectorEvent(task.localParentId, showRouteSelector));
        }
    }

    /**
     * Gives a tri-state answer over all children of the task's parent, the task included. TRUE
     * means every one is finished. FALSE means each is finished or problem and at least one is
     * problem. null means some task is neither, or the task is top-level, or an error occurred.
     * With currentUserOnly, siblings whose user id differs from the task's are skipped. Example:
     * finished, problem, finished gives FALSE; finished and open gives null.
     */
    public Boolean allSiblingsAreFinishedOrProblem(Task task, boolean currentUserOnly) {
        Boolean ret = null;
        Boolean result = null;

        ret = checkForFinishedOrProblem(task);

        if (ret != null && 0L != task.localParentId) {
            Integer userId = task.getUserId();
            CloseableIterator<Task> iter = getChildrenIteratorReverseOrder(task.localParentId);

            try {
                while (iter.hasNext()) {
                    Task t = iter.next();
                    Boolean resultForTask;

                    // The caller's instance replaces the stored row, so its in-memory status is
                    // used even if it has not been saved yet.
                    if (t.equals(task)) {
                        t = task;
                    }

                    if (currentUserOnly && !userId.equals(t.getUserId())) {
                        continue;
                    }

                    resultForTask = checkForFinishedOrProblem(t);

                    if (resultForTask == null) {
                        ret = null;
                        break;
                    }

                    // Boolean AND, so a single problem sibling turns the result FALSE while later
                    // neither-siblings can still turn it null.
                    ret &= resultForTask;
                }

                result = ret;
            } catch (Throwable t) {
                Log.e(TAG, "Error", t);
            } finally {
                iter.close();
            }
        }

        return result;
    }

    /**
     * Returns TRUE for finished, FALSE for problem and null for neither; finished is checked
     * first, so it wins when both apply.
     */
    private Boolean checkForFinishedOrProblem(Task t) {
        return mStatusGroupManager.isFinished(t)
                ? Boolean.TRUE
                : mStatusGroupManager.isProblem(t) ? Boolean.FALSE : null;
    }

    /**
     * Returns the server ids of all the user's rows, deleted ones included.
     */
    public List<Integer> getTaskIds(User user) {
        List<Integer> ret = Lists.newArrayList();

        Cursor cursor = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        new String[]{DBTaskDao.Properties.TaskId.columnName},
                        DBTaskDao.Properties.UserId.columnName + "=?",
                        new String[]{String.valueOf(user.getUserId())
                        },
                        // Default sort order
                        null);

        try {
            while (cursor.moveToNext()) {
                ret.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns the server ids of the user's top-level rows (local parent 0); deleted rows are not
     * filtered out.
     */
    public List<Integer> getParentTaskIds(User user) {
        List<Integer> ret = Lists.newArrayList();

        Cursor cursor = mContentResolver
                .query(DBTaskContentProvider.CONTENT_URI,
                        new String[]{DBTaskDao.Properties.TaskId.columnName},
                        DBTaskDao.Properties.UserId.columnName + "=? and " + DBTaskDao.Properties.LocalParentTaskId
                                .columnName + "=?",
                        new String[]{String.valueOf(user.getUserId()), String.valueOf(0)
                        },
                        null);

        try {
            while (cursor.moveToNext()) {
                ret.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        return ret;
    }

    /**
     * Keeps one PDF row per task: the first existing row is reused, or a new one is created. It
     * stores the url and flags the task for upload, but schedules no sync.
     */
    public void savePdf(Task task, String url) {
        DBTask dbTask = mDao.load(task.localId);

        if (dbTask != null) {
            DBTaskPdf pdfEntity = Iterables.getFirst(dbTask.getDBTaskPdfList(), new DBTaskPdf());
            pdfEntity.setDBTask(dbTask);
            pdfEntity.setPdf(url);
            pdfEntity.setTaskId(task.localId);

            mPdfDao.insertOrReplaceInTx(pdfEntity);
            dbTask.setNeedUpload(true);
            mDao.update(dbTask);
        }
    }

    /**
     * Returns "" when the task row or its PDF row is missing.
     */
    public String getPdf(Task task) {
        String ret = "";
        DBTask dbTask = mDao.load(task.localId);

        if (dbTask != null) {
            DBTaskPdf pdfEntity = Iterables.getFirst(dbTask.getDBTaskPdfList(), null);

            if (pdfEntity != null) {
                ret = pdfEntity.getPdf();
            }
        }

        return ret;
    }

    /**
     * Hard-deletes every row of the user through the provider. Unlike deleteTasks, nothing is
     * flagged for upload and calendar events are left alone.
     */
    public void deleteAllTasks(User user) {
        mContentResolver
                .delete(DBTaskContentProvider.CONTENT_URI,
                        DBTaskDao.Properties.UserId.columnName + "=?",
                        new String[]{String.valueOf(user.getUserId())
                        }
                );
    }

    /**
     * Returns the next task only when its AutoStatusChange value is "1".
     */
    public Task getNextAutoStatusChangeTask(final Task currentTask) {
        Task ret = null;

        Task task = getNextTask(currentTask);

        if (task != null && "1".equals(task.getAutoStatusChange())) {
            ret = task;
        }

        return ret;
    }

    /**
     * Takes the siblings assigned to the logged-in user, sorts them with ORDER_INDEX_ORDERING and
     * returns the first one that the ordering places strictly after the task. Returns null for a
     * top-level task, a null order index, no logged-in user or no later sibling. The given task
     * does not itself have to be in the filtered list.
     */
    public Task getNextTask(final Task task) {
        Task ret = null;
        User user = mUserManager.getLoggedInUser();

        if (user != null && task.localParentId != 0L && task.getOrderIndex() != null) {
            Iterable<Task> siblings = getChildren(task.localParentId);
            Predicate<Task> assignedToMe = TaskPredicates.assignedToMe(Long.valueOf(user.getUserId()).intValue());
            siblings = Iterables.filter(siblings, assignedToMe);

            List<Task> sortedSiblings = TaskDataSource.ORDER_INDEX_ORDERING.immutableSortedCopy(siblings);

            final int siblingCount = sortedSiblings.size();

            for (int i = 0; i < siblingCount; i++) {
                Task task1 = sortedSiblings.get(i);

                if (TaskDataSource.ORDER_INDEX_ORDERING.compare(task, task1) < 0) {
                    ret = task1;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * For each SIGNATURE column group of the task's type, walks every row of its table and each
     * column's value list. Where the first value equals url, the list is replaced in place by the
     * single name. The task is saved, with an immediate sync, only when at least one replacement
     * happened.
     */
    public void updateSignatureHash(Long taskId, String url, String name) throws IOException {
        Task task = getById(taskId);
        boolean modified = false;

        if(task != null) {
            for (ColumnGroup columnGroup : mTableManager.getByColumnGroupUICode(task.getTypeId(), "SIGNATURE")) {
                String tableId = String.valueOf(columnGroup.table.id);

                for (String row : task.getValues().getRows(tableId)) {
                    Values.ColumnGroupValueMap mapByRowId = task.getValues().getColumnGroupValueMap(tableId, row);

                    if (mapByRowId != null) {
                        Values.ColumnValueMap mapByColumnId = mapByRowId.get(String.valueOf(columnGroup.id));

                        if (mapByColumnId != null) {
                            for (Column column : columnGroup.columns.values()) {
                                List<String> values = mapByColumnId.get(String.valueOf(column.id));

                                if(values != null) {
                                    if(values.isEmpty()) {
                                        Log.v(TAG, "Unexpected state: Values must be not empty");
                                    } else {
                                        Log.v(TAG, "Got signatures: " + values.get(0) + ", OriginalPath: " + url + ", New Hash: " + name);
                                        if(values.get(0).equals(url)) {
                                            values.clear();
                                            values.add(name);
                                            modified = true;
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }

            if (modified) {
                save(task);
            }
        }
    }

    /**
     * Updates the stored JSON and the upload flag only for objects that already have a row with
     * their TaskObjectId; objects without one are not inserted. A delayed sync is scheduled
     * whenever any objects were passed, even if none were updated.
     */
    public void save(TaskObject... objects) {
        for (TaskObject object : objects) {
            DBTaskObject dbTaskObject = mObjectDao.queryBuilder().where(DBTaskObjectDao.Properties.TaskObjectId.eq(object.id)).unique();

            if (dbTaskObject != null) {
                try {
                    dbTaskObject.setNeedUpload(true);
                    dbTaskObject.setJsonObject(Json.writer().writeValueAsString(object));
                    mObjectDao.update(dbTaskObject);
                } catch (JsonProcessingException e) {
                    Log.e(TAG, "Error", e);
                }
            }
        }
        if (objects.length > 0) {
            sync();
        }
    }

    /**
     * Applies only to CleanR users. A task with no children is treated as a leaf, so its parent
     * decides; a task with children decides for itself. A failure while loading the parent yields
     * false.
     */
    public boolean canStartLunch(Task task) {
        User currentUser = mUserManager.getLoggedInUser();

        if (currentUser != null && mUserManager.isCleanR()) {
            if (getChildrenCount(task.localId) == 0) {
                try {
                    Task parent = getById(task.localParentId);
                    return canStartLunchParent(parent, currentUser);
                } catch (Exception ignored) {
                }

                return false;
            }

            return canStartLunchParent(task, currentUser);
        }

        return false;
    }

    /**
     * True when the user has no non-deleted child of type 10, the type createLunchTask assigns,
     * under this task. This limits each parent to one lunch per user.
     */
    private boolean canStartLunchParent(Task task, User currentUser) {
        QueryBuilder<DBTask> selectedUserOnly = mDao.queryBuilder().where(DBTaskDao.Properties.Deleted.eq(false),
                DBTaskDao.Properties.UserId.eq(currentUser.getUserId()),
                DBTaskDao.Properties.LocalParentTaskId.eq(task.localId),
                DBTaskDao.Properties.TaskType.eq(10));
        return selectedUserOnly.count() == 0;
    }

    /**
     * Chooses the task or its parent the same way canStartLunch does.
     */
    public Task startLunch(Task task) throws IOException {
        long childrenCount = getChildrenCount(task.localId);
        return childrenCount == 0 ? startLunchParent(getById(task.localParentId)) : startLunchParent(task);
    }

    /**
     * Walks the ordered children until the first one that is neither finished nor problem. If a
     * finished or problem task came before it, a lunch task copied from the last such task is
     * inserted right after it. That first open task and all later ones are stopped if processing
     * and moved one order index later. Returns the lunch task, or null when the first child is
     * already open or all children are done. Example: with order indexes 1, 2, 3 and only task 1
     * finished, the lunch copies task 1 and gets index 2, while tasks 2 and 3 become 3 and 4.
     */
    private Task startLunchParent(Task parent) throws JsonProcessingException {
        int count = 0;
        Task previousFinished = null;
        Task lunchTask = null;
        List<Task> tasks = getChildrenOrdered(parent.localId);

        for (Task task : tasks) {
            if (mStatusGroupManager.isFinished(task) || mStatusGroupManager.isProblem(task)) {
                previousFinished = task;
            } else {
                if (previousFinished != null) {
                    List<Task> tasksToSave = Lists.newArrayList();

                    lunchTask = createLunchTask(previousFinished);
                    // This first save assigns the lunch task's local id. Its status, start date
                    // and order index are set afterwards, and the second save writes them together
                    // with the shifted tasks.
                    save(false, lunchTask);
                    setLunchStarted(lunchTask);
                    tasksToSave.add(lunchTask);
                    lunchTask.setOrderIndex(lunchTask.getOrderIndex() + 1);
                    // Tasks after the lunch break, starting with the first unfinished one
                    List<Task> tasksOfCurrentPeople = tasks.subList(count, tasks.size());
                    // Processing tasks are stopped before the save, so none of the shifted tasks
                    // stays processing during the break.
                    stopProcessing(tasksOfCurrentPeople);
                    increaseOrderIndex(tasksOfCurrentPeople);

                    tasksToSave.addAll(tasksOfCurrentPeople);
                    save(true, tasksToSave.toArray(new Task[0]));
                }

                break;
            }

            count++;
        }

        return lunchTask;
    }

    /**
     * Sets the status to the first processing status of the lunch task's group, or keeps the
     * current status when the group has none, and stamps the start time in the user's time zone.
     */
    private void setLunchStarted(Task lunchTask) {
        lunchTask.setStatus(Iterables.getFirst(mStatusGroupManager.getProcessingStatuses(lunchTask), lunchTask.getStatus()));
        lunchTask.setStartedDate(DateTime.now(mUserTimeZone.getTimeZoneObject()).format("YYYY-MM-DD hh:mm:ss"));
    }

    private void increaseOrderIndex(List<Task> tasks) {
        for (Task task : tasks) {
            task.setOrderIndex(task.getOrderIndex() + 1);
        }
    }

    private void stopProcessing(List<Task> tasks) {
        for (Task task : tasks) {
            if (mStatusGroupManager.isProcessing(task)) {
                mStatusGroupManager.setStopped(task);
            }
        }
    }

    /**
     * Copies the previous task, so parent, user, group and order index carry over, then turns the
     * copy into an unsaved 45-minute break of type 10. Ids become -1 and the name becomes
     * LUNCH_NAME. Routes, objects, bitmaps, attribute values and upload hash are cleared, and the
     * status is set to 0. The 2700 prognosed seconds equal the 45 minutes between the from and to
     * dates.
     */
    private Task createLunchTask(Task fromTask) {
        Task ret = new Task(fromTask);

        ret.setId(-1);
        ret.localId = -1L;
        ret.eventId = -1L;

        ret.setName(LUNCH_NAME);

        ret.getRoutes().clear();
        ret.getRoutesId().clear();
        ret.setObjects(null);
        ret.setObjectsId(null);
        ret.getBitmaps().clear();
        ret.setValues(null);
        ret.setUploadHash(null);
        ret.setStatus(0);
        ret.setPrognosedTimeSec(2700);
        ret.setTypeId(10);

        DateTime now = DateTime.now(mUserTimeZone.getTimeZoneObject());
        ret.setFromDate(now.format("YYYY-MM-DD hh:mm:ss"));
        ret.setToDate(now.plus(0, 0, 0, 0, 45, 0, 0, DateTime.DayOverflow.FirstDay).format("YYYY-MM-DD hh:mm:ss"));

        return ret;
    }

    /**
     * Parses the object rows flagged NeedUpload. The reader is bound to an empty Task because no
     * owning task is loaded; rows that fail to parse are logged and skipped.
     */
    public List<TaskObject> getUpdatedObjects() {
        List<TaskObject> result = Lists.newArrayList();

        List<DBTaskObject> dbTaskObjects = mObjectDao.queryBuilder().where(DBTaskObjectDao.Properties.NeedUpload.eq(true))
                .list();

        for (DBTaskObject dbTaskObject : dbTaskObjects) {
            try {
                result.add(Json.reader(TaskObject.class, new Task()).readValue(dbTaskObject.getJsonObject()));
            } catch (IOException e) {
                Log.v(TAG, "Error", e);
            }
        }

        return result;
    }

    /**
     * Runs a direct SQL update on DBTASK_OBJECT that sets the flag to 0 on every row where it is
     * 1. Because it bypasses the content provider, no change notification is sent.
     */
    public void resetNeedToUploadObjects() {
        ContentValues values = new ContentValues();

        values.put(DBTaskObjectDao.Properties.NeedUpload.columnName, "0");
        mObjectDao.getDatabase().update("DBTASK_OBJECT", values, DBTaskObjectDao.Properties.NeedUpload.columnName + "=1", null);
    }

    /**
     * Lazily turns a cursor projected with mColumns into Tasks. hasNext advances the cursor, so it
     * must be called exactly once before each next; calling it twice skips a row. The cursor
     * closes itself when exhausted, and close may be called earlier. next returns null when a
     * row's JSON fails to parse.
     */
    private static class TaskCursorIterator implements CloseableIterator<Task> {
        private final Cursor mCursor;
        private final ObjectReader mReader = TASK_READER;

        public TaskCursorIterator(Cursor cursor) {
            mCursor = cursor;
        }

        @Override
        public boolean hasNext() {
            boolean ret = false;

            // Once the cursor is closed, further hasNext calls return false instead of touching
            // it.
            if (!mCursor.isClosed()) {
                try {
                    ret = mCursor.moveToNext();

                    if (!ret) {
                        mCursor.close();
                    }
                } catch (Exception jpe) {
                    Log.e(TAG, "Error", jpe);
                }
            }

            return ret;
        }

        @Override
        public Task next() {
            Task next = null;

            try {
                next = mReader.readValue(mCursor.getString(0));
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }

            if (next != null) {
                next.localId = mCursor.getLong(1);
                next.localParentId = mCursor.getLong(2);
                next.eventId = mCursor.getLong(3);
            }

            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void close() {
            mCursor.close();
        }
    }
}

package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBTASK".
*/
public class DBTaskDao extends AbstractDao<DBTask, Long> {

    public static final String TABLENAME = "DBTASK";

    /**
     * Properties of entity DBTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(1, Integer.class, "taskId", false, "TASK_ID");
        public final static Property LocalParentTaskId = new Property(2, Long.class, "localParentTaskId", false, "LOCAL_PARENT_TASK_ID");
        public final static Property ParentTaskId = new Property(3, Integer.class, "parentTaskId", false, "PARENT_TASK_ID");
        public final static Property UserId = new Property(4, Long.class, "userId", false, "USER_ID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property JsonObject = new Property(6, String.class, "jsonObject", false, "JSON_OBJECT");
        public final static Property Deleted = new Property(7, Boolean.class, "deleted", false, "DELETED");
        public final static Property NeedUpload = new Property(8, Boolean.class, "needUpload", false, "NEED_UPLOAD");
        public final static Property AutoStatusChange = new Property(9, Boolean.class, "autoStatusChange", false, "AUTO_STATUS_CHANGE");
        public final static Property Tracking = new Property(10, Boolean.class, "tracking", false, "TRACKING");
        public final static Property StatusGroupId = new Property(11, Integer.class, "statusGroupId", false, "STATUS_GROUP_ID");
        public final static Property TaskType = new Property(12, Integer.class, "taskType", false, "TASK_TYPE");
        public final static Property EventId = new Property(13, Long.class, "eventId", false, "EVENT_ID");
        public final static Property OrderIndex = new Property(14, Integer.class, "orderIndex", false, "ORDER_INDEX");
        public final static Property FinishedDate = new Property(15, java.util.Date.class, "finishedDate", false, "FINISHED_DATE");
    };

    private DaoSession daoSession;


    public DBTaskDao(DaoConfig config) {
        super(config);
    }

    public DBTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBTASK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TASK_ID\" INTEGER," + // 1: taskId
                "\"LOCAL_PARENT_TASK_ID\" INTEGER," + // 2: localParentTaskId
                "\"PARENT_TASK_ID\" INTEGER," + // 3: parentTaskId
                "\"USER_ID\" INTEGER," + // 4: userId
                "\"NAME\" TEXT," + // 5: name
                "\"JSON_OBJECT\" TEXT," + // 6: jsonObject
                "\"DELETED\" INTEGER," + // 7: deleted
                "\"NEED_UPLOAD\" INTEGER," + // 8: needUpload
                "\"AUTO_STATUS_CHANGE\" INTEGER," + // 9: autoStatusChange
                "\"TRACKING\" INTEGER," + // 10: tracking
                "\"STATUS_GROUP_ID\" INTEGER," + // 11: statusGroupId
                "\"TASK_TYPE\" INTEGER," + // 12: taskType
                "\"EVENT_ID\" INTEGER," + // 13: eventId
                "\"ORDER_INDEX\" INTEGER," + // 14: orderIndex
                "\"FINISHED_DATE\" INTEGER);"); // 15: finishedDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBTASK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBTask entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(2, taskId);
        }

        Long localParentTaskId = entity.getLocalParentTaskId();
        if (localParentTaskId != null) {
            stmt.bindLong(3, localParentTaskId);
        }

        Integer parentTaskId = entity.getParentTaskId();
        if (parentTaskId != null) {
            stmt.bindLong(4, parentTaskId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(5, userId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }

        String jsonObject = entity.getJsonObject();
        if (jsonObject != null) {
            stmt.bindString(7, jsonObject);
        }

        Boolean deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted ? 1L: 0L);
        }

        Boolean needUpload = entity.getNeedUpload();
        if (needUpload != null) {
            stmt.bindLong(9, needUpload ? 1L: 0L);
        }

        Boolean autoStatusChange = entity.getAutoStatusChange();
        if (autoStatusChange != null) {
            stmt.bindLong(10, autoStatusChange ? 1L: 0L);
        }

        Boolean tracking = entity.getTracking();
        if (tracking != null) {
            stmt.bindLong(11, tracking ? 1L: 0L);
        }

        Integer statusGroupId = entity.getStatusGroupId();
        if (statusGroupId != null) {
            stmt.bindLong(12, statusGroupId);
        }

        Integer taskType = entity.getTaskType();
        if (taskType != null) {
            stmt.bindLong(13, taskType);
        }

        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(14, eventId);
        }

        Integer orderIndex = entity.getOrderIndex();
        if (orderIndex != null) {
            stmt.bindLong(15, orderIndex);
        }

        java.util.Date finishedDate = entity.getFinishedDate();
        if (finishedDate != null) {
            stmt.bindLong(16, finishedDate.getTime());
        }
    }

    @Override
    protected void attachEntity(DBTask entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBTask readEntity(Cursor cursor, int offset) {
        DBTask entity = new DBTask( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // taskId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // localParentTaskId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // parentTaskId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // userId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // jsonObject
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // deleted
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // needUpload
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // autoStatusChange
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // tracking
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // statusGroupId
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // taskType
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // eventId
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // orderIndex
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)) // finishedDate
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBTask entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLocalParentTaskId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setParentTaskId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setUserId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJsonObject(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setNeedUpload(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setAutoStatusChange(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTracking(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setStatusGroupId(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setTaskType(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setEventId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setOrderIndex(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setFinishedDate(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBTask entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBTask entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

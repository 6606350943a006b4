package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBVALUES".
*/
public class DBValuesDao extends AbstractDao<DBValues, Long> {

    public static final String TABLENAME = "DBVALUES";

    /**
     * Properties of entity DBValues.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BlockId = new Property(1, Integer.class, "blockId", false, "BLOCK_ID");
        public final static Property EntityId = new Property(2, String.class, "entityId", false, "ENTITY_ID");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
        public final static Property JsonObject = new Property(4, String.class, "jsonObject", false, "JSON_OBJECT");
        public final static Property NeedUpload = new Property(5, Boolean.class, "needUpload", false, "NEED_UPLOAD");
    };


    public DBValuesDao(DaoConfig config) {
        super(config);
    }

    public DBValuesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBVALUES\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"BLOCK_ID\" INTEGER," + // 1: blockId
                "\"ENTITY_ID\" TEXT," + // 2: entityId
                "\"USER_ID\" INTEGER," + // 3: userId
                "\"JSON_OBJECT\" TEXT," + // 4: jsonObject
                "\"NEED_UPLOAD\" INTEGER);"); // 5: needUpload
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBVALUES\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBValues entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer blockId = entity.getBlockId();
        if (blockId != null) {
            stmt.bindLong(2, blockId);
        }

        String entityId = entity.getEntityId();
        if (entityId != null) {
            stmt.bindString(3, entityId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }

        String jsonObject = entity.getJsonObject();
        if (jsonObject != null) {
            stmt.bindString(5, jsonObject);
        }

        Boolean needUpload = entity.getNeedUpload();
        if (needUpload != null) {
            stmt.bindLong(6, needUpload ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBValues readEntity(Cursor cursor, int offset) {
        DBValues entity = new DBValues( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // blockId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // entityId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // userId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // jsonObject
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0 // needUpload
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBValues entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBlockId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setEntityId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setJsonObject(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setNeedUpload(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBValues entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBValues entity) {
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

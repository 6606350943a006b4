package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBSTATUS_GROUP".
*/
public class DBStatusGroupDao extends AbstractDao<DBStatusGroup, Long> {

    public static final String TABLENAME = "DBSTATUS_GROUP";

    /**
     * Properties of entity DBStatusGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property StatusGroupId = new Property(1, Integer.class, "statusGroupId", false, "STATUS_GROUP_ID");
        public final static Property JsonObject = new Property(2, String.class, "jsonObject", false, "JSON_OBJECT");
    };


    public DBStatusGroupDao(DaoConfig config) {
        super(config);
    }

    public DBStatusGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBSTATUS_GROUP\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"STATUS_GROUP_ID\" INTEGER," + // 1: statusGroupId
                "\"JSON_OBJECT\" TEXT);"); // 2: jsonObject
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBSTATUS_GROUP\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBStatusGroup entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer statusGroupId = entity.getStatusGroupId();
        if (statusGroupId != null) {
            stmt.bindLong(2, statusGroupId);
        }

        String jsonObject = entity.getJsonObject();
        if (jsonObject != null) {
            stmt.bindString(3, jsonObject);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBStatusGroup readEntity(Cursor cursor, int offset) {
        DBStatusGroup entity = new DBStatusGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // statusGroupId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // jsonObject
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBStatusGroup entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStatusGroupId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setJsonObject(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBStatusGroup entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBStatusGroup entity) {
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

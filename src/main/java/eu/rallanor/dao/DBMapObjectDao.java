package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBMAP_OBJECT".
*/
public class DBMapObjectDao extends AbstractDao<DBMapObject, Long> {

    public static final String TABLENAME = "DBMAP_OBJECT";

    /**
     * Properties of entity DBMapObject.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ObjectId = new Property(1, Integer.class, "objectId", false, "OBJECT_ID");
        public final static Property GroupId = new Property(2, Long.class, "groupId", false, "GROUP_ID");
        public final static Property UserId = new Property(3, Integer.class, "userId", false, "USER_ID");
        public final static Property ClientId = new Property(4, Integer.class, "clientId", false, "CLIENT_ID");
        public final static Property JsonObject = new Property(5, String.class, "jsonObject", false, "JSON_OBJECT");
        public final static Property NeedUpload = new Property(6, Boolean.class, "needUpload", false, "NEED_UPLOAD");
        public final static Property LatNorth = new Property(7, Integer.class, "latNorth", false, "LAT_NORTH");
        public final static Property LatSouth = new Property(8, Integer.class, "latSouth", false, "LAT_SOUTH");
        public final static Property LonEast = new Property(9, Integer.class, "lonEast", false, "LON_EAST");
        public final static Property LonWest = new Property(10, Integer.class, "lonWest", false, "LON_WEST");
    };


    public DBMapObjectDao(DaoConfig config) {
        super(config);
    }

    public DBMapObjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBMAP_OBJECT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"OBJECT_ID\" INTEGER," + // 1: objectId
                "\"GROUP_ID\" INTEGER," + // 2: groupId
                "\"USER_ID\" INTEGER," + // 3: userId
                "\"CLIENT_ID\" INTEGER," + // 4: clientId
                "\"JSON_OBJECT\" TEXT," + // 5: jsonObject
                "\"NEED_UPLOAD\" INTEGER," + // 6: needUpload
                "\"LAT_NORTH\" INTEGER," + // 7: latNorth
                "\"LAT_SOUTH\" INTEGER," + // 8: latSouth
                "\"LON_EAST\" INTEGER," + // 9: lonEast
                "\"LON_WEST\" INTEGER);"); // 10: lonWest
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBMAP_OBJECT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBMapObject entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer objectId = entity.getObjectId();
        if (objectId != null) {
            stmt.bindLong(2, objectId);
        }

        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(3, groupId);
        }

        Integer userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }

        Integer clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(5, clientId);
        }

        String jsonObject = entity.getJsonObject();
        if (jsonObject != null) {
            stmt.bindString(6, jsonObject);
        }

        Boolean needUpload = entity.getNeedUpload();
        if (needUpload != null) {
            stmt.bindLong(7, needUpload ? 1L: 0L);
        }

        Integer latNorth = entity.getLatNorth();
        if (latNorth != null) {
            stmt.bindLong(8, latNorth);
        }

        Integer latSouth = entity.getLatSouth();
        if (latSouth != null) {
            stmt.bindLong(9, latSouth);
        }

        Integer lonEast = entity.getLonEast();
        if (lonEast != null) {
            stmt.bindLong(10, lonEast);
        }

        Integer lonWest = entity.getLonWest();
        if (lonWest != null) {
            stmt.bindLong(11, lonWest);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBMapObject readEntity(Cursor cursor, int offset) {
        DBMapObject entity = new DBMapObject( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // objectId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // groupId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // userId
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // clientId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // jsonObject
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // needUpload
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // latNorth
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // latSouth
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // lonEast
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // lonWest
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBMapObject entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObjectId(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setGroupId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setClientId(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setJsonObject(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNeedUpload(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setLatNorth(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setLatSouth(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setLonEast(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLonWest(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBMapObject entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBMapObject entity) {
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

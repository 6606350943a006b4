package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "HEX_LOCATION".
*/
public class HexLocationDao extends AbstractDao<HexLocation, Long> {

    public static final String TABLENAME = "HEX_LOCATION";

    /**
     * Properties of entity HexLocation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Location = new Property(1, byte[].class, "location", false, "LOCATION");
        public final static Property UserIMEI = new Property(2, String.class, "userIMEI", false, "USER_IMEI");
        public final static Property Checksum = new Property(3, Long.class, "checksum", false, "CHECKSUM");
        public final static Property Timestamp = new Property(4, Long.class, "timestamp", false, "TIMESTAMP");
    };


    public HexLocationDao(DaoConfig config) {
        super(config);
    }

    public HexLocationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"HEX_LOCATION\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"LOCATION\" BLOB," + // 1: location
                "\"USER_IMEI\" TEXT," + // 2: userIMEI
                "\"CHECKSUM\" INTEGER," + // 3: checksum
                "\"TIMESTAMP\" INTEGER);"); // 4: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HEX_LOCATION\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HexLocation entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        byte[] location = entity.getLocation();
        if (location != null) {
            stmt.bindBlob(2, location);
        }

        String userIMEI = entity.getUserIMEI();
        if (userIMEI != null) {
            stmt.bindString(3, userIMEI);
        }

        Long checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindLong(4, checksum);
        }

        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public HexLocation readEntity(Cursor cursor, int offset) {
        HexLocation entity = new HexLocation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // location
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // userIMEI
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // checksum
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HexLocation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLocation(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setUserIMEI(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setChecksum(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HexLocation entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(HexLocation entity) {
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

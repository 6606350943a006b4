package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "RFIDDATA".
*/
public class RFIDDataDao extends AbstractDao<RFIDData, Long> {

    public static final String TABLENAME = "RFIDDATA";

    /**
     * Properties of entity RFIDData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Rfid = new Property(1, String.class, "rfid", false, "RFID");
        public final static Property Weight = new Property(2, Double.class, "weight", false, "WEIGHT");
        public final static Property TaskId = new Property(3, Long.class, "taskId", false, "TASK_ID");
        public final static Property Date = new Property(4, java.util.Date.class, "date", false, "DATE");
        public final static Property FileName = new Property(5, String.class, "fileName", false, "FILE_NAME");
        public final static Property ErrorCode = new Property(6, String.class, "errorCode", false, "ERROR_CODE");
        public final static Property ErrorDescr = new Property(7, String.class, "errorDescr", false, "ERROR_DESCR");
        public final static Property Latitude = new Property(8, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(9, Double.class, "longitude", false, "LONGITUDE");
        public final static Property RfidLatitude = new Property(10, Double.class, "rfidLatitude", false, "RFID_LATITUDE");
        public final static Property RfidLongitude = new Property(11, Double.class, "rfidLongitude", false, "RFID_LONGITUDE");
    };


    public RFIDDataDao(DaoConfig config) {
        super(config);
    }

    public RFIDDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RFIDDATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"RFID\" TEXT," + // 1: rfid
                "\"WEIGHT\" REAL," + // 2: weight
                "\"TASK_ID\" INTEGER," + // 3: taskId
                "\"DATE\" INTEGER," + // 4: date
                "\"FILE_NAME\" TEXT," + // 5: fileName
                "\"ERROR_CODE\" TEXT," + // 6: errorCode
                "\"ERROR_DESCR\" TEXT," + // 7: errorDescr
                "\"LATITUDE\" REAL," + // 8: latitude
                "\"LONGITUDE\" REAL," + // 9: longitude
                "\"RFID_LATITUDE\" REAL," + // 10: rfidLatitude
                "\"RFID_LONGITUDE\" REAL);"); // 11: rfidLongitude
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RFIDDATA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RFIDData entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String rfid = entity.getRfid();
        if (rfid != null) {
            stmt.bindString(2, rfid);
        }

        Double weight = entity.getWeight();
        if (weight != null) {
            stmt.bindDouble(3, weight);
        }

        Long taskId = entity.getTaskId();
        if (taskId != null) {
            stmt.bindLong(4, taskId);
        }

        java.util.Date date = entity.getDate();
        if (date != null) {
            stmt.bindLong(5, date.getTime());
        }

        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(6, fileName);
        }

        String errorCode = entity.getErrorCode();
        if (errorCode != null) {
            stmt.bindString(7, errorCode);
        }

        String errorDescr = entity.getErrorDescr();
        if (errorDescr != null) {
            stmt.bindString(8, errorDescr);
        }

        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(9, latitude);
        }

        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(10, longitude);
        }

        Double rfidLatitude = entity.getRfidLatitude();
        if (rfidLatitude != null) {
            stmt.bindDouble(11, rfidLatitude);
        }

        Double rfidLongitude = entity.getRfidLongitude();
        if (rfidLongitude != null) {
            stmt.bindDouble(12, rfidLongitude);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public RFIDData readEntity(Cursor cursor, int offset) {
        RFIDData entity = new RFIDData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // rfid
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // weight
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // taskId
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // date
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // errorCode
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // errorDescr
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // latitude
            cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9), // longitude
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // rfidLatitude
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11) // rfidLongitude
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RFIDData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRfid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setWeight(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setTaskId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setFileName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setErrorCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setErrorDescr(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLatitude(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setLongitude(cursor.isNull(offset + 9) ? null : cursor.getDouble(offset + 9));
        entity.setRfidLatitude(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setRfidLongitude(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RFIDData entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(RFIDData entity) {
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

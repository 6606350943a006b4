package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DBFILE".
*/
public class DBFileDao extends AbstractDao<DBFile, Long> {

    public static final String TABLENAME = "DBFILE";

    /**
     * Properties of entity DBFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property OriginalPath = new Property(2, String.class, "originalPath", false, "ORIGINAL_PATH");
        public final static Property Adler32Hash = new Property(3, String.class, "adler32Hash", false, "ADLER32_HASH");
        public final static Property Referrer = new Property(4, String.class, "referrer", false, "REFERRER");
        public final static Property ReferrerId = new Property(5, Long.class, "referrerId", false, "REFERRER_ID");
        public final static Property UserId = new Property(6, Long.class, "userId", false, "USER_ID");
        public final static Property Deleted = new Property(7, Boolean.class, "deleted", false, "DELETED");
        public final static Property Retries = new Property(8, int.class, "retries", false, "RETRIES");
    };


    public DBFileDao(DaoConfig config) {
        super(config);
    }

    public DBFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBFILE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"PATH\" TEXT," + // 1: path
                "\"ORIGINAL_PATH\" TEXT," + // 2: originalPath
                "\"ADLER32_HASH\" TEXT," + // 3: adler32Hash
                "\"REFERRER\" TEXT," + // 4: referrer
                "\"REFERRER_ID\" INTEGER," + // 5: referrerId
                "\"USER_ID\" INTEGER," + // 6: userId
                "\"DELETED\" INTEGER," + // 7: deleted
                "\"RETRIES\" INTEGER NOT NULL );"); // 8: retries
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBFILE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBFile entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }

        String originalPath = entity.getOriginalPath();
        if (originalPath != null) {
            stmt.bindString(3, originalPath);
        }

        String adler32Hash = entity.getAdler32Hash();
        if (adler32Hash != null) {
            stmt.bindString(4, adler32Hash);
        }

        String referrer = entity.getReferrer();
        if (referrer != null) {
            stmt.bindString(5, referrer);
        }

        Long referrerId = entity.getReferrerId();
        if (referrerId != null) {
            stmt.bindLong(6, referrerId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(7, userId);
        }

        Boolean deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted ? 1L: 0L);
        }
        stmt.bindLong(9, entity.getRetries());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DBFile readEntity(Cursor cursor, int offset) {
        DBFile entity = new DBFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // originalPath
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // adler32Hash
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // referrer
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // referrerId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // userId
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // deleted
            cursor.getInt(offset + 8) // retries
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBFile entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOriginalPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAdler32Hash(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setReferrer(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setReferrerId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setRetries(cursor.getInt(offset + 8));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBFile entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBFile entity) {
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

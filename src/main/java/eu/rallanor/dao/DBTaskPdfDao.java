package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "DBTASK_PDF".
*/
public class DBTaskPdfDao extends AbstractDao<DBTaskPdf, Long> {

    public static final String TABLENAME = "DBTASK_PDF";

    /**
     * Properties of entity DBTaskPdf.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property TaskId = new Property(1, long.class, "taskId", false, "TASK_ID");
        public final static Property Pdf = new Property(2, String.class, "pdf", false, "PDF");
    };

    private DaoSession daoSession;

    private Query<DBTaskPdf> dBTask_DBTaskPdfListQuery;

    public DBTaskPdfDao(DaoConfig config) {
        super(config);
    }

    public DBTaskPdfDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DBTASK_PDF\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TASK_ID\" INTEGER NOT NULL ," + // 1: taskId
                "\"PDF\" TEXT);"); // 2: pdf
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBTASK_PDF\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DBTaskPdf entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getTaskId());

        String pdf = entity.getPdf();
        if (pdf != null) {
            stmt.bindString(3, pdf);
        }
    }

    @Override
    protected void attachEntity(DBTaskPdf entity) {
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
    public DBTaskPdf readEntity(Cursor cursor, int offset) {
        DBTaskPdf entity = new DBTaskPdf( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // taskId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // pdf
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DBTaskPdf entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTaskId(cursor.getLong(offset + 1));
        entity.setPdf(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DBTaskPdf entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DBTaskPdf entity) {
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

    /** Internal query to resolve the "dBTaskPdfList" to-many relationship of DBTask. */
    public List<DBTaskPdf> _queryDBTask_DBTaskPdfList(long taskId) {
        synchronized (this) {
            if (dBTask_DBTaskPdfListQuery == null) {
                QueryBuilder<DBTaskPdf> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TaskId.eq(null));
                dBTask_DBTaskPdfListQuery = queryBuilder.build();
            }
        }
        Query<DBTaskPdf> query = dBTask_DBTaskPdfListQuery.forCurrentThread();
        query.setParameter(0, taskId);
        return query.list();
    }

}

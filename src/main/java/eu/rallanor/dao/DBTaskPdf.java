package eu.rallanor.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "DBTASK_PDF".
 */
public class DBTaskPdf {

    private Long id;
    private long taskId;
    private String pdf;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DBTaskPdfDao myDao;

    private DBTask dBTask;
    private Long dBTask__resolvedKey;


    public DBTaskPdf() {
    }

    public DBTaskPdf(Long id) {
        this.id = id;
    }

    public DBTaskPdf(Long id, long taskId, String pdf) {
        this.id = id;
        this.taskId = taskId;
        this.pdf = pdf;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDBTaskPdfDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getPdf() {
        return pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public void setDBTask(DBTask dBTask) {
        if (dBTask == null) {
            throw new DaoException("To-one property 'taskId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.dBTask = dBTask;
            taskId = dBTask.getId();
            dBTask__resolvedKey = taskId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}

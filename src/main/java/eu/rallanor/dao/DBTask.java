package eu.rallanor.dao;

import de.greenrobot.dao.DaoException;

import java.util.List;

/**
 * Entity mapped to table "DBTASK".
 */
public class DBTask {

    private Long id;
    private Integer taskId;
    private Long localParentTaskId;
    private Integer parentTaskId;
    private Long userId;
    private String name;
    private String jsonObject;
    private Boolean deleted;
    private Boolean needUpload;
    private Boolean autoStatusChange;
    private Boolean tracking;
    private Integer statusGroupId;
    private Integer taskType;
    private Long eventId;
    private Integer orderIndex;
    private java.util.Date finishedDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DBTaskDao myDao;

    private List<DBTaskPdf> dBTaskPdfList;

    public DBTask() {
    }

    public DBTask(Long id) {
        this.id = id;
    }

    public DBTask(Long id, Integer taskId, Long localParentTaskId, Integer parentTaskId, Long userId, String name, String jsonObject, Boolean deleted, Boolean needUpload, Boolean autoStatusChange, Boolean tracking, Integer statusGroupId, Integer taskType, Long eventId, Integer orderIndex, java.util.Date finishedDate) {
        this.id = id;
        this.taskId = taskId;
        this.localParentTaskId = localParentTaskId;
        this.parentTaskId = parentTaskId;
        this.userId = userId;
        this.name = name;
        this.jsonObject = jsonObject;
        this.deleted = deleted;
        this.needUpload = needUpload;
        this.autoStatusChange = autoStatusChange;
        this.tracking = tracking;
        this.statusGroupId = statusGroupId;
        this.taskType = taskType;
        this.eventId = eventId;
        this.orderIndex = orderIndex;
        this.finishedDate = finishedDate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDBTaskDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public Long getLocalParentTaskId() {
        return localParentTaskId;
    }

    public void setLocalParentTaskId(Long localParentTaskId) {
        this.localParentTaskId = localParentTaskId;
    }

    public Integer getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(Integer parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(Boolean needUpload) {
        this.needUpload = needUpload;
    }

    public Boolean getAutoStatusChange() {
        return autoStatusChange;
    }

    public void setAutoStatusChange(Boolean autoStatusChange) {
        this.autoStatusChange = autoStatusChange;
    }

    public Boolean getTracking() {
        return tracking;
    }

    public void setTracking(Boolean tracking) {
        this.tracking = tracking;
    }

    public Integer getStatusGroupId() {
        return statusGroupId;
    }

    public void setStatusGroupId(Integer statusGroupId) {
        this.statusGroupId = statusGroupId;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public java.util.Date getFinishedDate() {
        return finishedDate;
    }

    public void setFinishedDate(java.util.Date finishedDate) {
        this.finishedDate = finishedDate;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DBTaskPdf> getDBTaskPdfList() {
        if (dBTaskPdfList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DBTaskPdfDao targetDao = daoSession.getDBTaskPdfDao();
            List<DBTaskPdf> dBTaskPdfListNew = targetDao._queryDBTask_DBTaskPdfList(id);
            synchronized (this) {
                if(dBTaskPdfList == null) {
                    dBTaskPdfList = dBTaskPdfListNew;
                }
            }
        }
        return dBTaskPdfList;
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

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBTASK_CHANGE".
 */
public class DBTaskChange {

    private Long id;
    private Long taskId;
    private java.util.Date date;
    private Long userId;
    private String jsonObject;

    public DBTaskChange() {
    }

    public DBTaskChange(Long id) {
        this.id = id;
    }

    public DBTaskChange(Long id, Long taskId, java.util.Date date, Long userId, String jsonObject) {
        this.id = id;
        this.taskId = taskId;
        this.date = date;
        this.userId = userId;
        this.jsonObject = jsonObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBNOTIFICATION".
 */
public class DBNotification {

    private Long id;
    private Long userId;
    private String jsonObject;
    private java.util.Date date;
    private String action;

    public DBNotification() {
    }

    public DBNotification(Long id) {
        this.id = id;
    }

    public DBNotification(Long id, Long userId, String jsonObject, java.util.Date date, String action) {
        this.id = id;
        this.userId = userId;
        this.jsonObject = jsonObject;
        this.date = date;
        this.action = action;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

}

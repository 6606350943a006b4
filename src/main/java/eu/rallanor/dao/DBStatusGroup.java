package eu.rallanor.dao;

/**
 * Entity mapped to table "DBSTATUS_GROUP".
 */
public class DBStatusGroup {

    private Long id;
    private Integer statusGroupId;
    private String jsonObject;

    public DBStatusGroup() {
    }

    public DBStatusGroup(Long id) {
        this.id = id;
    }

    public DBStatusGroup(Long id, Integer statusGroupId, String jsonObject) {
        this.id = id;
        this.statusGroupId = statusGroupId;
        this.jsonObject = jsonObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getStatusGroupId() {
        return statusGroupId;
    }

    public void setStatusGroupId(Integer statusGroupId) {
        this.statusGroupId = statusGroupId;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBTASK_OBJECT".
 */
public class DBTaskObject {

    private Long id;
    private Integer taskObjectId;
    private String name;
    private String jsonObject;
    private Boolean needUpload;

    public DBTaskObject() {
    }

    public DBTaskObject(Long id) {
        this.id = id;
    }

    public DBTaskObject(Long id, Integer taskObjectId, String name, String jsonObject, Boolean needUpload) {
        this.id = id;
        this.taskObjectId = taskObjectId;
        this.name = name;
        this.jsonObject = jsonObject;
        this.needUpload = needUpload;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTaskObjectId() {
        return taskObjectId;
    }

    public void setTaskObjectId(Integer taskObjectId) {
        this.taskObjectId = taskObjectId;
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

    public Boolean getNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(Boolean needUpload) {
        this.needUpload = needUpload;
    }

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBVALUES".
 */
public class DBValues {

    private Long id;
    private Integer blockId;
    private String entityId;
    private Long userId;
    private String jsonObject;
    private Boolean needUpload;

    public DBValues() {
    }

    public DBValues(Long id) {
        this.id = id;
    }

    public DBValues(Long id, Integer blockId, String entityId, Long userId, String jsonObject, Boolean needUpload) {
        this.id = id;
        this.blockId = blockId;
        this.entityId = entityId;
        this.userId = userId;
        this.jsonObject = jsonObject;
        this.needUpload = needUpload;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getBlockId() {
        return blockId;
    }

    public void setBlockId(Integer blockId) {
        this.blockId = blockId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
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

    public Boolean getNeedUpload() {
        return needUpload;
    }

    public void setNeedUpload(Boolean needUpload) {
        this.needUpload = needUpload;
    }

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "MAP_OBJECT_GROUP".
 */
public class MapObjectGroup {

    private Long id;
    private Integer groupId;
    private Integer userId;
    private String jsonObject;
    private Boolean needUpload;

    public MapObjectGroup() {
    }

    public MapObjectGroup(Long id) {
        this.id = id;
    }

    public MapObjectGroup(Long id, Integer groupId, Integer userId, String jsonObject, Boolean needUpload) {
        this.id = id;
        this.groupId = groupId;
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

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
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

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBMAP_OBJECT".
 */
public class DBMapObject {

    private Long id;
    private Integer objectId;
    private Long groupId;
    private Integer userId;
    private Integer clientId;
    private String jsonObject;
    private Boolean needUpload;
    private Integer latNorth;
    private Integer latSouth;
    private Integer lonEast;
    private Integer lonWest;

    public DBMapObject() {
    }

    public DBMapObject(Long id) {
        this.id = id;
    }

    public DBMapObject(Long id, Integer objectId, Long groupId, Integer userId, Integer clientId, String jsonObject, Boolean needUpload, Integer latNorth, Integer latSouth, Integer lonEast, Integer lonWest) {
        this.id = id;
        this.objectId = objectId;
        this.groupId = groupId;
        this.userId = userId;
        this.clientId = clientId;
        this.jsonObject = jsonObject;
        this.needUpload = needUpload;
        this.latNorth = latNorth;
        this.latSouth = latSouth;
        this.lonEast = lonEast;
        this.lonWest = lonWest;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getObjectId() {
        return objectId;
    }

    public void setObjectId(Integer objectId) {
        this.objectId = objectId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getClientId() {
        return clientId;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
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

    public Integer getLatNorth() {
        return latNorth;
    }

    public void setLatNorth(Integer latNorth) {
        this.latNorth = latNorth;
    }

    public Integer getLatSouth() {
        return latSouth;
    }

    public void setLatSouth(Integer latSouth) {
        this.latSouth = latSouth;
    }

    public Integer getLonEast() {
        return lonEast;
    }

    public void setLonEast(Integer lonEast) {
        this.lonEast = lonEast;
    }

    public Integer getLonWest() {
        return lonWest;
    }

    public void setLonWest(Integer lonWest) {
        this.lonWest = lonWest;
    }

}

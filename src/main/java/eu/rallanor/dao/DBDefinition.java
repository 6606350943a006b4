package eu.rallanor.dao;

/**
 * Entity mapped to table "DBDEFINITION".
 */
public class DBDefinition {

    private Long id;
    private Integer blockId;
    private Long userId;
    private String code;
    private Integer taskType;
    private String jsonObject;

    public DBDefinition() {
    }

    public DBDefinition(Long id) {
        this.id = id;
    }

    public DBDefinition(Long id, Integer blockId, Long userId, String code, Integer taskType, String jsonObject) {
        this.id = id;
        this.blockId = blockId;
        this.userId = userId;
        this.code = code;
        this.taskType = taskType;
        this.jsonObject = jsonObject;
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getTaskType() {
        return taskType;
    }

    public void setTaskType(Integer taskType) {
        this.taskType = taskType;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

}

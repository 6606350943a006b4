package eu.rallanor.dao;

// KEEP INCLUDES - put your custom includes here
import eu.rallanor.sync.Syncable;
// KEEP INCLUDES END
/**
 * Entity mapped to table "DBTASK_TYPE".
 */
public class DBTaskType implements Syncable {

    private Long id;
    private Integer typeId;
    private String jsonObject;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public DBTaskType() {
    }

    public DBTaskType(Long id) {
        this.id = id;
    }

    public DBTaskType(Long id, Integer typeId, String jsonObject) {
        this.id = id;
        this.typeId = typeId;
        this.jsonObject = jsonObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}

package eu.rallanor.dao;

// KEEP INCLUDES - put your custom includes here
import eu.rallanor.sync.Syncable;
// KEEP INCLUDES END
/**
 * Entity mapped to table "DBTASK_UNIT".
 */
public class DBTaskUnit implements Syncable {

    private Long id;
    private Integer unitId;
    private String jsonObject;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public DBTaskUnit() {
    }

    public DBTaskUnit(Long id) {
        this.id = id;
    }

    public DBTaskUnit(Long id, Integer unitId, String jsonObject) {
        this.id = id;
        this.unitId = unitId;
        this.jsonObject = jsonObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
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

package eu.rallanor.dao;

/**
 * Entity mapped to table "RFIDTASK_INDEX".
 */
public class RFIDTaskIndex {

    private Long id;
    private String rfid;
    private Long taskId;

    public RFIDTaskIndex() {
    }

    public RFIDTaskIndex(Long id) {
        this.id = id;
    }

    public RFIDTaskIndex(Long id, String rfid, Long taskId) {
        this.id = id;
        this.rfid = rfid;
        this.taskId = taskId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

}

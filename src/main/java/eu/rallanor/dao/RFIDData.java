package eu.rallanor.dao;

/**
 * Entity mapped to table "RFIDDATA".
 */
public class RFIDData {

    private Long id;
    private String rfid;
    private Double weight;
    private Long taskId;
    private java.util.Date date;
    private String fileName;
    private String errorCode;
    private String errorDescr;
    private Double latitude;
    private Double longitude;
    private Double rfidLatitude;
    private Double rfidLongitude;

    public RFIDData() {
    }

    public RFIDData(Long id) {
        this.id = id;
    }

    public RFIDData(Long id, String rfid, Double weight, Long taskId, java.util.Date date, String fileName, String errorCode, String errorDescr, Double latitude, Double longitude, Double rfidLatitude, Double rfidLongitude) {
        this.id = id;
        this.rfid = rfid;
        this.weight = weight;
        this.taskId = taskId;
        this.date = date;
        this.fileName = fileName;
        this.errorCode = errorCode;
        this.errorDescr = errorDescr;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rfidLatitude = rfidLatitude;
        this.rfidLongitude = rfidLongitude;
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

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescr() {
        return errorDescr;
    }

    public void setErrorDescr(String errorDescr) {
        this.errorDescr = errorDescr;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRfidLatitude() {
        return rfidLatitude;
    }

    public void setRfidLatitude(Double rfidLatitude) {
        this.rfidLatitude = rfidLatitude;
    }

    public Double getRfidLongitude() {
        return rfidLongitude;
    }

    public void setRfidLongitude(Double rfidLongitude) {
        this.rfidLongitude = rfidLongitude;
    }

}

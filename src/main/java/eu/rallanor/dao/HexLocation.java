package eu.rallanor.dao;

/**
 * Entity mapped to table "HEX_LOCATION".
 */
public class HexLocation {

    private Long id;
    private byte[] location;
    private String userIMEI;
    private Long checksum;
    private Long timestamp;

    public HexLocation() {
    }

    public HexLocation(Long id) {
        this.id = id;
    }

    public HexLocation(Long id, byte[] location, String userIMEI, Long checksum, Long timestamp) {
        this.id = id;
        this.location = location;
        this.userIMEI = userIMEI;
        this.checksum = checksum;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public byte[] getLocation() {
        return location;
    }

    public void setLocation(byte[] location) {
        this.location = location;
    }

    public String getUserIMEI() {
        return userIMEI;
    }

    public void setUserIMEI(String userIMEI) {
        this.userIMEI = userIMEI;
    }

    public Long getChecksum() {
        return checksum;
    }

    public void setChecksum(Long checksum) {
        this.checksum = checksum;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

}

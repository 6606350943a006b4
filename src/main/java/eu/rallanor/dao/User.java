package eu.rallanor.dao;

// KEEP INCLUDES - put your custom includes here
import eu.cyvevel.data.UserBase;
// KEEP INCLUDES END
/**
 * Entity mapped to table "USER".
 */
public class User extends UserBase  {

    private Long id;
    private String username;
    private String password;
    private String plainPassword;
    private long userId;
    private Integer clientId;
    private String email;
    private String fUser;
    private String fPassword;
    private String deviceId;
    private String deviceName;
    private boolean hasDevice;
    private String type;
    private boolean loggedIn;
    private int isDevUser;
    private Integer radiusWithoutObjects;
    private Integer radiusWithObjects;
    private Integer taskAccessRights;
    private java.util.Date lastTaskSync;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String username, String password, String plainPassword, long userId, Integer clientId, String email, String fUser, String fPassword, String deviceId, String deviceName, boolean hasDevice, String type, boolean loggedIn, int isDevUser, Integer radiusWithoutObjects, Integer radiusWithObjects, Integer taskAccessRights, java.util.Date lastTaskSync) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.plainPassword = plainPassword;
        this.userId = userId;
        this.clientId = clientId;
        this.email = email;
        this.fUser = fUser;
        this.fPassword = fPassword;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hasDevice = hasDevice;
        this.type = type;
        this.loggedIn = loggedIn;
        this.isDevUser = isDevUser;
        this.radiusWithoutObjects = radiusWithoutObjects;
        this.radiusWithObjects = radiusWithObjects;
        this.taskAccessRights = taskAccessRights;
        this.lastTaskSync = lastTaskSync;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPlainPassword() {
        return plainPassword;
    }

    public void setPlainPassword(String plainPassword) {
        this.plainPassword = plainPassword;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Integer getClientId() {
        return clientId;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFUser() {
        return fUser;
    }

    public void setFUser(String fUser) {
        this.fUser = fUser;
    }

    public String getFPassword() {
        return fPassword;
    }

    public void setFPassword(String fPassword) {
        this.fPassword = fPassword;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean getHasDevice() {
        return hasDevice;
    }

    public void setHasDevice(boolean hasDevice) {
        this.hasDevice = hasDevice;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public int getIsDevUser() {
        return isDevUser;
    }

    public void setIsDevUser(int isDevUser) {
        this.isDevUser = isDevUser;
    }

    public Integer getRadiusWithoutObjects() {
        return radiusWithoutObjects;
    }

    public void setRadiusWithoutObjects(Integer radiusWithoutObjects) {
        this.radiusWithoutObjects = radiusWithoutObjects;
    }

    public Integer getRadiusWithObjects() {
        return radiusWithObjects;
    }

    public void setRadiusWithObjects(Integer radiusWithObjects) {
        this.radiusWithObjects = radiusWithObjects;
    }

    public Integer getTaskAccessRights() {
        return taskAccessRights;
    }

    public void setTaskAccessRights(Integer taskAccessRights) {
        this.taskAccessRights = taskAccessRights;
    }

    public java.util.Date getLastTaskSync() {
        return lastTaskSync;
    }

    public void setLastTaskSync(java.util.Date lastTaskSync) {
        this.lastTaskSync = lastTaskSync;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "USER_SETTINGS".
 */
public class UserSettings {

    private Long userId;
    private String settings;

    public UserSettings() {
    }

    public UserSettings(Long userId) {
        this.userId = userId;
    }

    public UserSettings(Long userId, String settings) {
        this.userId = userId;
        this.settings = settings;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

}

package eu.rallanor.dao;

/**
 * Entity mapped to table "DBTASK_USER".
 */
public class DBTaskUser {

    private Long id;
    private Integer userId;
    private String username;
    private String name;
    private String email;
    private Integer isDevUser;
    private String jsonObject;

    public DBTaskUser() {
    }

    public DBTaskUser(Long id) {
        this.id = id;
    }

    public DBTaskUser(Long id, Integer userId, String username, String name, String email, Integer isDevUser, String jsonObject) {
        this.id = id;
        this.userId = userId;
        this.username = username;
        this.name = name;
        this.email = email;
        this.isDevUser = isDevUser;
        this.jsonObject = jsonObject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getIsDevUser() {
        return isDevUser;
    }

    public void setIsDevUser(Integer isDevUser) {
        this.isDevUser = isDevUser;
    }

    public String getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(String jsonObject) {
        this.jsonObject = jsonObject;
    }

}

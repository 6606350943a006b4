package eu.rallanor.dao;

// KEEP INCLUDES - put your custom includes here
import eu.rallanor.data.DBFileInterface;
// KEEP INCLUDES END
/**
 * Entity mapped to table "DBFILE".
 */
public class DBFile implements DBFileInterface {

    private Long id;
    private String path;
    private String originalPath;
    private String adler32Hash;
    private String referrer;
    private Long referrerId;
    private Long userId;
    private Boolean deleted;
    private int retries;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public DBFile() {
    }

    public DBFile(Long id) {
        this.id = id;
    }

    public DBFile(Long id, String path, String originalPath, String adler32Hash, String referrer, Long referrerId, Long userId, Boolean deleted, int retries) {
        this.id = id;
        this.path = path;
        this.originalPath = originalPath;
        this.adler32Hash = adler32Hash;
        this.referrer = referrer;
        this.referrerId = referrerId;
        this.userId = userId;
        this.deleted = deleted;
        this.retries = retries;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getAdler32Hash() {
        return adler32Hash;
    }

    public void setAdler32Hash(String adler32Hash) {
        this.adler32Hash = adler32Hash;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public Long getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(Long referrerId) {
        this.referrerId = referrerId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}

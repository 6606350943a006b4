package eu.rallanor.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
        public final static Property PlainPassword = new Property(3, String.class, "plainPassword", false, "PLAIN_PASSWORD");
        public final static Property UserId = new Property(4, long.class, "userId", false, "USER_ID");
        public final static Property ClientId = new Property(5, Integer.class, "clientId", false, "CLIENT_ID");
        public final static Property Email = new Property(6, String.class, "email", false, "EMAIL");
        public final static Property FUser = new Property(7, String.class, "fUser", false, "F_USER");
        public final static Property FPassword = new Property(8, String.class, "fPassword", false, "F_PASSWORD");
        public final static Property DeviceId = new Property(9, String.class, "deviceId", false, "DEVICE_ID");
        public final static Property DeviceName = new Property(10, String.class, "deviceName", false, "DEVICE_NAME");
        public final static Property HasDevice = new Property(11, boolean.class, "hasDevice", false, "HAS_DEVICE");
        public final static Property Type = new Property(12, String.class, "type", false, "TYPE");
        public final static Property LoggedIn = new Property(13, boolean.class, "loggedIn", false, "LOGGED_IN");
        public final static Property IsDevUser = new Property(14, int.class, "isDevUser", false, "IS_DEV_USER");
        public final static Property RadiusWithoutObjects = new Property(15, Integer.class, "radiusWithoutObjects", false, "RADIUS_WITHOUT_OBJECTS");
        public final static Property RadiusWithObjects = new Property(16, Integer.class, "radiusWithObjects", false, "RADIUS_WITH_OBJECTS");
        public final static Property TaskAccessRights = new Property(17, Integer.class, "taskAccessRights", false, "TASK_ACCESS_RIGHTS");
        public final static Property LastTaskSync = new Property(18, java.util.Date.class, "lastTaskSync", false, "LAST_TASK_SYNC");
    };


    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"USERNAME\" TEXT," + // 1: username
                "\"PASSWORD\" TEXT," + // 2: password
                "\"PLAIN_PASSWORD\" TEXT," + // 3: plainPassword
                "\"USER_ID\" INTEGER NOT NULL ," + // 4: userId
                "\"CLIENT_ID\" INTEGER," + // 5: clientId
                "\"EMAIL\" TEXT," + // 6: email
                "\"F_USER\" TEXT," + // 7: fUser
                "\"F_PASSWORD\" TEXT," + // 8: fPassword
                "\"DEVICE_ID\" TEXT," + // 9: deviceId
                "\"DEVICE_NAME\" TEXT," + // 10: deviceName
                "\"HAS_DEVICE\" INTEGER NOT NULL ," + // 11: hasDevice
                "\"TYPE\" TEXT," + // 12: type
                "\"LOGGED_IN\" INTEGER NOT NULL ," + // 13: loggedIn
                "\"IS_DEV_USER\" INTEGER NOT NULL ," + // 14: isDevUser
                "\"RADIUS_WITHOUT_OBJECTS\" INTEGER," + // 15: radiusWithoutObjects
                "\"RADIUS_WITH_OBJECTS\" INTEGER," + // 16: radiusWithObjects
                "\"TASK_ACCESS_RIGHTS\" INTEGER," + // 17: taskAccessRights
                "\"LAST_TASK_SYNC\" INTEGER);"); // 18: lastTaskSync
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(2, username);
        }

        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }

        String plainPassword = entity.getPlainPassword();
        if (plainPassword != null) {
            stmt.bindString(4, plainPassword);
        }
        stmt.bindLong(5, entity.getUserId());

        Integer clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(6, clientId);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(7, email);
        }

        String fUser = entity.getFUser();
        if (fUser != null) {
            stmt.bindString(8, fUser);
        }

        String fPassword = entity.getFPassword();
        if (fPassword != null) {
            stmt.bindString(9, fPassword);
        }

        String deviceId = entity.getDeviceId();
        if (deviceId != null) {
            stmt.bindString(10, deviceId);
        }

        String deviceName = entity.getDeviceName();
        if (deviceName != null) {
            stmt.bindString(11, deviceName);
        }
        stmt.bindLong(12, entity.getHasDevice() ? 1L: 0L);

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(13, type);
        }
        stmt.bindLong(14, entity.getLoggedIn() ? 1L: 0L);
        stmt.bindLong(15, entity.getIsDevUser());

        Integer radiusWithoutObjects = entity.getRadiusWithoutObjects();
        if (radiusWithoutObjects != null) {
            stmt.bindLong(16, radiusWithoutObjects);
        }

        Integer radiusWithObjects = entity.getRadiusWithObjects();
        if (radiusWithObjects != null) {
            stmt.bindLong(17, radiusWithObjects);
        }

        Integer taskAccessRights = entity.getTaskAccessRights();
        if (taskAccessRights != null) {
            stmt.bindLong(18, taskAccessRights);
        }

        java.util.Date lastTaskSync = entity.getLastTaskSync();
        if (lastTaskSync != null) {
            stmt.bindLong(19, lastTaskSync.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // username
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // password
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // plainPassword
            cursor.getLong(offset + 4), // userId
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // clientId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // email
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // fUser
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // fPassword
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // deviceId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // deviceName
            cursor.getShort(offset + 11) != 0, // hasDevice
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // type
            cursor.getShort(offset + 13) != 0, // loggedIn
            cursor.getInt(offset + 14), // isDevUser
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // radiusWithoutObjects
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // radiusWithObjects
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // taskAccessRights
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)) // lastTaskSync
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUsername(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlainPassword(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserId(cursor.getLong(offset + 4));
        entity.setClientId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setEmail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFUser(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFPassword(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDeviceId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDeviceName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setHasDevice(cursor.getShort(offset + 11) != 0);
        entity.setType(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLoggedIn(cursor.getShort(offset + 13) != 0);
        entity.setIsDevUser(cursor.getInt(offset + 14));
        entity.setRadiusWithoutObjects(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setRadiusWithObjects(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setTaskAccessRights(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setLastTaskSync(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}

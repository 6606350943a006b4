/*
 * Holds one unit of work over the database. For every DAO it clones the master's DaoConfig, gives
 * the clone an identity scope of the requested type, builds the DAO around it and this session,
 * and registers the DAO under its entity class. The inherited generic methods of
 * AbstractDaoSession find DAOs through that registration, while the typed getters return them
 * directly. The cloned configs carry the per-session entity caches that clear empties. Configs and
 * DAOs are final and fixed once the constructor finishes.
 */
package eu.rallanor.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the master's configs; each owns the identity scope its DAO reads and
     * writes, which is why clear works through these fields rather than through the DAOs.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig userSettingsDaoConfig;
    private final DaoConfig hexLocationDaoConfig;
    private final DaoConfig mapObjectGroupDaoConfig;
    private final DaoConfig dBMapObjectDaoConfig;
    private final DaoConfig dBStatusGroupDaoConfig;
    private final DaoConfig dBTaskDaoConfig;
    private final DaoConfig dBTaskPdfDaoConfig;
    private final DaoConfig dBTaskUserDaoConfig;
    private final DaoConfig dBTaskObjectDaoConfig;
    private final DaoConfig dBTaskChangeDaoConfig;
    private final DaoConfig dBTaskTypeDaoConfig;
    private final DaoConfig dBTaskUnitDaoConfig;
    private final DaoConfig dBDefinitionDaoConfig;
    private final DaoConfig dBValuesDaoConfig;
    private final DaoConfig dBFileDaoConfig;
    private final DaoConfig dBNotificationDaoConfig;
    private final DaoConfig rFIDDataDaoConfig;
    private final DaoConfig rFIDTaskIndexDaoConfig;

    /**
     * One DAO per entity, each built from the config field of the same name and owned by this
     * session.
     */
    private final UserDao userDao;
    private final UserSettingsDao userSettingsDao;
    private final HexLocationDao hexLocationDao;
    private final MapObjectGroupDao mapObjectGroupDao;
    private final DBMapObjectDao dBMapObjectDao;
    private final DBStatusGroupDao dBStatusGroupDao;
    private final DBTaskDao dBTaskDao;
    private final DBTaskPdfDao dBTaskPdfDao;
    private final DBTaskUserDao dBTaskUserDao;
    private final DBTaskObjectDao dBTaskObjectDao;
    private final DBTaskChangeDao dBTaskChangeDao;
    private final DBTaskTypeDao dBTaskTypeDao;
    private final DBTaskUnitDao dBTaskUnitDao;
    private final DBDefinitionDao dBDefinitionDao;
    private final DBValuesDao dBValuesDao;
    private final DBFileDao dBFileDao;
    private final DBNotificationDao dBNotificationDao;
    private final RFIDDataDao rFIDDataDao;
    private final RFIDTaskIndexDao rFIDTaskIndexDao;

    /**
     * daoConfigMap must hold an entry for every DAO class used below; a missing entry makes get
     * return null and the following clone call throw NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Hands the database to AbstractDaoSession, which the inherited session methods use for
        // their work.
        super(db);

        // Cloning leaves the master's config untouched, so the identity scope set on the next line
        // belongs to this session only. Two sessions from one DaoMaster therefore cache entities
        // separately, and a change held in one session's cached object is not seen through the
        // other.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        // type decides how this scope caches entities; with IdentityScopeType.Session, loading the
        // same key twice in this session returns the same object instead of building a second one
        // from the row.
        userDaoConfig.initIdentityScope(type);

        userSettingsDaoConfig = daoConfigMap.get(UserSettingsDao.class).clone();
        userSettingsDaoConfig.initIdentityScope(type);

        hexLocationDaoConfig = daoConfigMap.get(HexLocationDao.class).clone();
        hexLocationDaoConfig.initIdentityScope(type);

        mapObjectGroupDaoConfig = daoConfigMap.get(MapObjectGroupDao.class).clone();
        mapObjectGroupDaoConfig.initIdentityScope(type);

        dBMapObjectDaoConfig = daoConfigMap.get(DBMapObjectDao.class).clone();
        dBMapObjectDaoConfig.initIdentityScope(type);

        dBStatusGroupDaoConfig = daoConfigMap.get(DBStatusGroupDao.class).clone();
        dBStatusGroupDaoConfig.initIdentityScope(type);

        dBTaskDaoConfig = daoConfigMap.get(DBTaskDao.class).clone();
        dBTaskDaoConfig.initIdentityScope(type);

        dBTaskPdfDaoConfig = daoConfigMap.get(DBTaskPdfDao.class).clone();
        dBTaskPdfDaoConfig.initIdentityScope(type);

        dBTaskUserDaoConfig = daoConfigMap.get(DBTaskUserDao.class).clone();
        dBTaskUserDaoConfig.initIdentityScope(type);

        dBTaskObjectDaoConfig = daoConfigMap.get(DBTaskObjectDao.class).clone();
        dBTaskObjectDaoConfig.initIdentityScope(type);

        dBTaskChangeDaoConfig = daoConfigMap.get(DBTaskChangeDao.class).clone();
        dBTaskChangeDaoConfig.initIdentityScope(type);

        dBTaskTypeDaoConfig = daoConfigMap.get(DBTaskTypeDao.class).clone();
        dBTaskTypeDaoConfig.initIdentityScope(type);

        dBTaskUnitDaoConfig = daoConfigMap.get(DBTaskUnitDao.class).clone();
        dBTaskUnitDaoConfig.initIdentityScope(type);

        dBDefinitionDaoConfig = daoConfigMap.get(DBDefinitionDao.class).clone();
        dBDefinitionDaoConfig.initIdentityScope(type);

        dBValuesDaoConfig = daoConfigMap.get(DBValuesDao.class).clone();
        dBValuesDaoConfig.initIdentityScope(type);

        dBFileDaoConfig = daoConfigMap.get(DBFileDao.class).clone();
        dBFileDaoConfig.initIdentityScope(type);

        dBNotificationDaoConfig = daoConfigMap.get(DBNotificationDao.class).clone();
        dBNotificationDaoConfig.initIdentityScope(type);

        rFIDDataDaoConfig = daoConfigMap.get(RFIDDataDao.class).clone();
        rFIDDataDaoConfig.initIdentityScope(type);

        rFIDTaskIndexDaoConfig = daoConfigMap.get(RFIDTaskIndexDao.class).clone();
        rFIDTaskIndexDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its identity scope, since each DAO takes its
        // config, scope included, when it is constructed; building them before the scopes are set
        // would leave the DAOs without the session cache.
        userDao = new UserDao(userDaoConfig, this);
        userSettingsDao = new UserSettingsDao(userSettingsDaoConfig, this);
        hexLocationDao = new HexLocationDao(hexLocationDaoConfig, this);
        mapObjectGroupDao = new MapObjectGroupDao(mapObjectGroupDaoConfig, this);
        dBMapObjectDao = new DBMapObjectDao(dBMapObjectDaoConfig, this);
        dBStatusGroupDao = new DBStatusGroupDao(dBStatusGroupDaoConfig, this);
        dBTaskDao = new DBTaskDao(dBTaskDaoConfig, this);
        dBTaskPdfDao = new DBTaskPdfDao(dBTaskPdfDaoConfig, this);
        dBTaskUserDao = new DBTaskUserDao(dBTaskUserDaoConfig, this);
        dBTaskObjectDao = new DBTaskObjectDao(dBTaskObjectDaoConfig, this);
        dBTaskChangeDao = new DBTaskChangeDao(dBTaskChangeDaoConfig, this);
        dBTaskTypeDao = new DBTaskTypeDao(dBTaskTypeDaoConfig, this);
        dBTaskUnitDao = new DBTaskUnitDao(dBTaskUnitDaoConfig, this);
        dBDefinitionDao = new DBDefinitionDao(dBDefinitionDaoConfig, this);
        dBValuesDao = new DBValuesDao(dBValuesDaoConfig, this);
        dBFileDao = new DBFileDao(dBFileDaoConfig, this);
        dBNotificationDao = new DBNotificationDao(dBNotificationDaoConfig, this);
        rFIDDataDao = new RFIDDataDao(rFIDDataDaoConfig, this);
        rFIDTaskIndexDao = new RFIDTaskIndexDao(rFIDTaskIndexDaoConfig, this);

        // Maps each entity class to its DAO so the inherited entity-typed methods, such as insert
        // of an entity or load by class and key, can find the right DAO. An entity class left out
        // here cannot go through those methods, though its typed getter still works.
        registerDao(User.class, userDao);
        registerDao(UserSettings.class, userSettingsDao);
        registerDao(HexLocation.class, hexLocationDao);
        registerDao(MapObjectGroup.class, mapObjectGroupDao);
        registerDao(DBMapObject.class, dBMapObjectDao);
        registerDao(DBStatusGroup.class, dBStatusGroupDao);
        registerDao(DBTask.class, dBTaskDao);
        registerDao(DBTaskPdf.class, dBTaskPdfDao);
        registerDao(DBTaskUser.class, dBTaskUserDao);
        registerDao(DBTaskObject.class, dBTaskObjectDao);
        registerDao(DBTaskChange.class, dBTaskChangeDao);
        registerDao(DBTaskType.class, dBTaskTypeDao);
        registerDao(DBTaskUnit.class, dBTaskUnitDao);
        registerDao(DBDefinition.class, dBDefinitionDao);
        registerDao(DBValues.class, dBValuesDao);
        registerDao(DBFile.class, dBFileDao);
        registerDao(DBNotification.class, dBNotificationDao);
        registerDao(RFIDData.class, rFIDDataDao);
        registerDao(RFIDTaskIndex.class, rFIDTaskIndexDao);
    }
    
    /**
     * Empties every entity cache of this session so later loads read rows from the database again
     * instead of returning objects cached earlier; no rows change. Call it after writes that
     * bypass the DAOs, such as the raw SQLiteDatabase writes in HexLocationContentProvider, or
     * cached HexLocation objects keep their old values.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        userSettingsDaoConfig.getIdentityScope().clear();
        hexLocationDaoConfig.getIdentityScope().clear();
        mapObjectGroupDaoConfig.getIdentityScope().clear();
        dBMapObjectDaoConfig.getIdentityScope().clear();
        dBStatusGroupDaoConfig.getIdentityScope().clear();
        dBTaskDaoConfig.getIdentityScope().clear();
        dBTaskPdfDaoConfig.getIdentityScope().clear();
        dBTaskUserDaoConfig.getIdentityScope().clear();
        dBTaskObjectDaoConfig.getIdentityScope().clear();
        dBTaskChangeDaoConfig.getIdentityScope().clear();
        dBTaskTypeDaoConfig.getIdentityScope().clear();
        dBTaskUnitDaoConfig.getIdentityScope().clear();
        dBDefinitionDaoConfig.getIdentityScope().clear();
        dBValuesDaoConfig.getIdentityScope().clear();
        dBFileDaoConfig.getIdentityScope().clear();
        dBNotificationDaoConfig.getIdentityScope().clear();
        rFIDDataDaoConfig.getIdentityScope().clear();
        rFIDTaskIndexDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the single instance built in the constructor, so repeated calls give the
     * same DAO and the same cache.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public UserSettingsDao getUserSettingsDao() {
        return userSettingsDao;
    }

    public HexLocationDao getHexLocationDao() {
        return hexLocationDao;
    }

    public MapObjectGroupDao getMapObjectGroupDao() {
        return mapObjectGroupDao;
    }

    public DBMapObjectDao getDBMapObjectDao() {
        return dBMapObjectDao;
    }

    public DBStatusGroupDao getDBStatusGroupDao() {
        return dBStatusGroupDao;
    }

    public DBTaskDao getDBTaskDao() {
        return dBTaskDao;
    }

    public DBTaskPdfDao getDBTaskPdfDao() {
        return dBTaskPdfDao;
    }

    public DBTaskUserDao getDBTaskUserDao() {
        return dBTaskUserDao;
    }

    public DBTaskObjectDao getDBTaskObjectDao() {
        return dBTaskObjectDao;
    }

    public DBTaskChangeDao getDBTaskChangeDao() {
        return dBTaskChangeDao;
    }

    public DBTaskTypeDao getDBTaskTypeDao() {
        return dBTaskTypeDao;
    }

    public DBTaskUnitDao getDBTaskUnitDao() {
        return dBTaskUnitDao;
    }

    public DBDefinitionDao getDBDefinitionDao() {
        return dBDefinitionDao;
    }

    public DBValuesDao getDBValuesDao() {
        return dBValuesDao;
    }

    public DBFileDao getDBFileDao() {
        return dBFileDao;
    }

    public DBNotificationDao getDBNotificationDao() {
        return dBNotificationDao;
    }

    public RFIDDataDao getRFIDDataDao() {
        return rFIDDataDao;
    }

    public RFIDTaskIndexDao getRFIDTaskIndexDao() {
        return rFIDTaskIndexDao;
    }

}

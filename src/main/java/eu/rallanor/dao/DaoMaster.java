/*
 * Defines the schema-level entry point for the greenDAO layer. Static helpers create or drop every
 * entity table through its DAO, and SQLiteOpenHelper subclasses call them when Android creates or
 * upgrades the database file. A master object registers each DAO class against an open database.
 * Callers open a database through a helper, wrap it in a DaoMaster, then call newSession to get
 * DaoSession objects built from the registered configurations.
 */
package eu.rallanor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 50): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to SQLiteOpenHelper and to AbstractDaoMaster; raising it makes Android call
     * onUpgrade for a stored database with a lower version, e.g. a file at 49 opened by this code
     * at 50.
     */
    public static final int SCHEMA_VERSION = 50;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // The flag is handed unchanged to each DAO's createTable; this list, dropAllTables and the
        // constructor must name the same DAOs so every table has a registered config and vice
        // versa.
        UserDao.createTable(db, ifNotExists);
        UserSettingsDao.createTable(db, ifNotExists);
        HexLocationDao.createTable(db, ifNotExists);
        MapObjectGroupDao.createTable(db, ifNotExists);
        DBMapObjectDao.createTable(db, ifNotExists);
        DBStatusGroupDao.createTable(db, ifNotExists);
        DBTaskDao.createTable(db, ifNotExists);
        DBTaskPdfDao.createTable(db, ifNotExists);
        DBTaskUserDao.createTable(db, ifNotExists);
        DBTaskObjectDao.createTable(db, ifNotExists);
        DBTaskChangeDao.createTable(db, ifNotExists);
        DBTaskTypeDao.createTable(db, ifNotExists);
        DBTaskUnitDao.createTable(db, ifNotExists);
        DBDefinitionDao.createTable(db, ifNotExists);
        DBValuesDao.createTable(db, ifNotExists);
        DBFileDao.createTable(db, ifNotExists);
        DBNotificationDao.createTable(db, ifNotExists);
        RFIDDataDao.createTable(db, ifNotExists);
        RFIDTaskIndexDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Must match createAllTables one for one, because DevOpenHelper runs this and then
        // onCreate, which recreates each table with ifNotExists false.
        UserDao.dropTable(db, ifExists);
        UserSettingsDao.dropTable(db, ifExists);
        HexLocationDao.dropTable(db, ifExists);
        MapObjectGroupDao.dropTable(db, ifExists);
        DBMapObjectDao.dropTable(db, ifExists);
        DBStatusGroupDao.dropTable(db, ifExists);
        DBTaskDao.dropTable(db, ifExists);
        DBTaskPdfDao.dropTable(db, ifExists);
        DBTaskUserDao.dropTable(db, ifExists);
        DBTaskObjectDao.dropTable(db, ifExists);
        DBTaskChangeDao.dropTable(db, ifExists);
        DBTaskTypeDao.dropTable(db, ifExists);
        DBTaskUnitDao.dropTable(db, ifExists);
        DBDefinitionDao.dropTable(db, ifExists);
        DBValuesDao.dropTable(db, ifExists);
        DBFileDao.dropTable(db, ifExists);
        DBNotificationDao.dropTable(db, ifExists);
        RFIDDataDao.dropTable(db, ifExists);
        RFIDTaskIndexDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is left to subclasses; the constructor pins the version to
     * SCHEMA_VERSION, which Android compares with the file's stored version on first open.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // onCreate runs only for a new database file, so every table is built from scratch
            // here.
            createAllTables(db, false);
        }
    }

    /** WARNING: Drops all tables on upgrade! */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades by discarding every row: drop each table, with ifExists true tolerating
            // missing ones, then rebuild through onCreate. Moving from 49 to 50 leaves an empty
            // schema-50 database.
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * registerDaoClass builds a DaoConfig per DAO class and stores it in the inherited
     * daoConfigMap keyed by that class; DaoSession looks each one up by class, so a DAO missing
     * here fails when a session is created.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(UserSettingsDao.class);
        registerDaoClass(HexLocationDao.class);
        registerDaoClass(MapObjectGroupDao.class);
        registerDaoClass(DBMapObjectDao.class);
        registerDaoClass(DBStatusGroupDao.class);
        registerDaoClass(DBTaskDao.class);
        registerDaoClass(DBTaskPdfDao.class);
        registerDaoClass(DBTaskUserDao.class);
        registerDaoClass(DBTaskObjectDao.class);
        registerDaoClass(DBTaskChangeDao.class);
        registerDaoClass(DBTaskTypeDao.class);
        registerDaoClass(DBTaskUnitDao.class);
        registerDaoClass(DBDefinitionDao.class);
        registerDaoClass(DBValuesDao.class);
        registerDaoClass(DBFileDao.class);
        registerDaoClass(DBNotificationDao.class);
        registerDaoClass(RFIDDataDao.class);
        registerDaoClass(RFIDTaskIndexDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Each call builds a fresh DaoSession with its own cloned configs, so sessions never share
        // cached entities.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}

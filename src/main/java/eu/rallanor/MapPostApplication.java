/*
 * Process-wide setup. Once AndroidAnnotations has injected the preferences, init runs a fixed
 * sequence: it records the system language, installs crash reporting, opens the SQLite database
 * through greenDAO and applies the user's chosen language. The helper's onUpgrade rebuilds tables
 * version by version. The resulting DaoSession is shared through getDaoSession and by writing it
 * into static fields of content providers. The language is reapplied on each configuration change,
 * and onTerminate stops the background services and closes the helper.
 */
package eu.rallanor;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDexApplication;

import de.greenrobot.dao.identityscope.IdentityScopeType;

import eu.rallanor.dao.DBDefinitionDao;
import eu.rallanor.dao.DBFileContentProvider;
import eu.rallanor.dao.DBFileDao;
import eu.rallanor.dao.DBMapObjectContentProvider;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.dao.DBNotificationContentProvider;
import eu.rallanor.dao.DBNotificationDao;
import eu.rallanor.dao.DBStatusGroupContentProvider;
import eu.rallanor.dao.DBStatusGroupDao;
import eu.rallanor.dao.DBTaskChangeDao;
import eu.rallanor.dao.DBTaskContentProvider;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.DBTaskObjectDao;
import eu.rallanor.dao.DBTaskPdfDao;
import eu.rallanor.dao.DBTaskTypeContentProvider;
import eu.rallanor.dao.DBTaskTypeDao;
import eu.rallanor.dao.DBTaskUnitContentProvider;
import eu.rallanor.dao.DBTaskUnitDao;
import eu.rallanor.dao.DBTaskUserContentProvider;
import eu.rallanor.dao.DBTaskUserDao;
import eu.rallanor.dao.DBValuesDao;
import eu.rallanor.dao.DaoMaster;
import eu.rallanor.dao.DaoSession;
import eu.rallanor.dao.HexLocationContentProvider;
import eu.rallanor.dao.HexLocationDao;
import eu.rallanor.dao.MapObjectGroupContentProvider;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.dao.RFIDTaskIndexDao;
import eu.rallanor.dao.UserContentProvider;
import eu.rallanor.dao.UserDao;
import eu.rallanor.dao.UserSettingsContentProvider;
import eu.rallanor.dao.UserSettingsDao;
import eu.rallanor.ibksbeacon.service.BeaconTaskService_;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.receivers.BatteryReceiver;
import eu.rallanor.receivers.NetworkReceiver_;
import eu.rallanor.service.ForceSyncService_;
import eu.rallanor.service.NotificationService_;
import eu.rallanor.task.track.TaskTrackService_;
import eu.rallanor.utils.PRNGFixes;
import eu.rallanor.utils.Utils;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Crash reports go to Config.REPORT_SERVER with only the listed fields, and the user sees a toast
 * built from something_went_wrong. Logcat is captured for this process only, with -t asking for up
 * to 10000000 of the most recent lines.
 */
@EApplication
@ReportsCrashes(formUri = Config.REPORT_SERVER,
        mode = ReportingInteractionMode.TOAST,
        includeDropBoxSystemTags = true,
        resToastText = R.string.something_went_wrong,
        logcatFilterByPid = true,
        logcatArguments = {"-t", "10000000"},
        customReportContent = {
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.BUILD,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.CUSTOM_DATA,
                ReportField.STACK_TRACE,
                ReportField.LOGCAT,
                ReportField.CRASH_CONFIGURATION,
                ReportField.THREAD_DETAILS,
                ReportField.INITIAL_CONFIGURATION,
                ReportField.SETTINGS_GLOBAL,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_SYSTEM
        }
)
public class MapPostApplication extends MultiDexApplication {

    // Injected before init runs, so every step in init may read or write it.
    @Pref
    MapPostPref_ mPrefs;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private DaoMaster.OpenHelper helper;

    // Order matters: saveSystemLocale must read Locale.getDefault before setLocale replaces it, or
    // system_locale would store the user's choice instead of the device language. ACRA starts
    // before the database and receivers so failures in those later steps are reported.
    @AfterInject
    void init() {
        saveSystemLocale();
        PRNGFixes.apply();
        setupACRA();
        initDao();
        Utils.createNotificationChannel(this);
        changeUserAgent();
        setLocale();
        registerReceivers();
        subscribeOnBatteryLevel();
    }

    // Registered on the application context, so the receiver stays for the life of the process
    // rather than of one activity.
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getApplicationContext().registerReceiver(new NetworkReceiver_(), intentFilter);
    }

    private void subscribeOnBatteryLevel() {
        BatteryReceiver.notifyCurrentBatteryLevel(getApplicationContext());
    }

    protected void setStrictMode() {
    }

    // Stores only the language code of the device locale, for example en from en_US.
    protected void saveSystemLocale() {
        mPrefs.edit().system_locale().put(Locale.getDefault().getLanguage()).apply();
    }

    // http.agent is the property HttpURLConnection uses as its default User-Agent header.
    private void changeUserAgent() {
        System.setProperty("http.agent", Utils.getUserAgent(this));
    }

    void setupACRA() {
        ACRA.init(this);
    }

    // A system configuration change can bring the device locale back into the resources, so the
    // stored language is applied again after the superclass has handled it.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setLocale();

    }

    // The locale is built from the language pref alone (default en), so de gives a locale with no
    // country. Locale.setDefault also changes formatting for String.format calls without an
    // explicit locale anywhere in the process.
    void setLocale() {
        Locale locale = new Locale(mPrefs.language().get());
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        getBaseContext().getResources().updateConfiguration(configuration,
                getBaseContext().getResources().getDisplayMetrics());
    }

    void initDao() {
        helper = new DaoMaster.OpenHelper(getApplicationContext(),
                MapPostConstants.DATABASE_NAME, null) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                // These two checks test newVersion, so they run only when the target is exactly 11
                // or 12, never in an upgrade to a later version.
                if(newVersion == 11){
                    HexLocationDao.dropTable(db, true);
                    HexLocationDao.createTable(db, true);
                }
                if(newVersion == 12){
                    HexLocationDao.dropTable(db, true);
                    HexLocationDao.createTable(db, true);
                }

                if (oldVersion < 21){
                    MapObjectGroupDao.dropTable(db, true);
                    MapObjectGroupDao.createTable(db, true);

                    DBMapObjectDao.dropTable(db, true);
                    DBMapObjectDao.createTable(db, true);
                }

                if(oldVersion < 22) {
                    UserSettingsDao.dropTable(db, true);
                    UserSettingsDao.createTable(db, true);
                }

                if(oldVersion < 24) {
                    UserDao.dropTable(db, true);
                    UserDao.createTable(db, true);
                }

                if(oldVersion < 25) {
                    DBTaskUserDao.dropTable(db, true);
                    DBTaskUserDao.createTable(db, true);

                    DBStatusGroupDao.dropTable(db, true);
                    DBStatusGroupDao.createTable(db, true);

                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 26){
                    DBFileDao.dropTable(db, true);
                    DBFileDao.createTable(db, true);

                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 27){
                    DBTaskChangeDao.dropTable(db, true);
                    DBTaskChangeDao.createTable(db, true);
                }

                if(oldVersion < 28){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);

                    UserDao.dropTable(db, true);
                    UserDao.createTable(db, true);
                }

                if(oldVersion < 29){
                    DBTaskTypeDao.dropTable(db, true);
                    DBTaskTypeDao.createTable(db, true);

                    DBTaskUnitDao.dropTable(db, true);
                    DBTaskUnitDao.createTable(db, true);
                }

                if(oldVersion < 30){
                    DBMapObjectDao.dropTable(db, true);
                    DBMapObjectDao.createTable(db, true);
                }

                if(oldVersion < 31){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 33){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);

                    DBDefinitionDao.dropTable(db, true);
                    DBDefinitionDao.createTable(db, true);
                }

                if(oldVersion < 34){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 35){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 36){
                    DBNotificationDao.dropTable(db, true);
                    DBNotificationDao.createTable(db, true);
                }

                if(oldVersion < 37){
                    DBValuesDao.dropTable(db, true);
                    DBValuesDao.createTable(db, true);
                }

                if(oldVersion < 38){
                    DBDefinitionDao.dropTable(db, true);
                    DBDefinitionDao.createTable(db, true);
                }

                if(oldVersion < 39){
                    DBDefinitionDao.dropTable(db, true);
                    DBDefinitionDao.createTable(db, true);
                }

                if(oldVersion < 40){
                    DBTaskPdfDao.dropTable(db, true);
                    DBTaskPdfDao.createTable(db, true);
                }

                // The lower bound matters: below 28, USER was just recreated above from the
                // current schema, which already has LastTaskSync, and adding it again would fail
                // as a duplicate column. Example: oldVersion 30 skips the < 28 rebuild and reaches
                // this block; oldVersion 25 does not.
                if(oldVersion >= 28 && oldVersion < 41){
                    // Only setTransactionSuccessful commits; if execSQL throws, endTransaction in
                    // finally rolls back and the exception still leaves onUpgrade.
                    db.beginTransaction();
                    try {
                        String addColumnQuery = "ALTER TABLE USER ADD COLUMN '" + UserDao.Properties.LastTaskSync.columnName + "' INTEGER";
                        db.execSQL(addColumnQuery);                                                    // add column
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }

                if(oldVersion < 42){
                    DBFileDao.dropTable(db, true);
                    DBFileDao.createTable(db, true);
                }

                if(oldVersion < 43) {
                    DBMapObjectDao.dropTable(db, true);
                    DBMapObjectDao.createTable(db, true);
                }

                if(oldVersion < 44) {
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);

                    // Clears LastTaskSync on every USER row in the same step that empties the task
                    // table.
                    db.beginTransaction();
                    try {
                        String updateQuery = "UPDATE USER SET " + UserDao.Properties.LastTaskSync.columnName + "=NULL";
                        db.execSQL(updateQuery);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    DBMapObjectDao.dropTable(db, true);
                    DBMapObjectDao.createTable(db, true);
                }

                if(oldVersion < 45){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);

                    DBTaskObjectDao.dropTable(db, true);
                    DBTaskObjectDao.createTable(db, true);
                }

                if(oldVersion < 46){
                    DBTaskDao.dropTable(db, true);
                    DBTaskDao.createTable(db, true);
                }

                if(oldVersion < 47){
                    DBDefinitionDao.dropTable(db, true);
                    DBDefinitionDao.createTable(db, true);
                }

                if(oldVersion < 48){
                    RFIDDataDao.dropTable(db, true);
                    RFIDDataDao.createTable(db, true);

                    RFIDTaskIndexDao.dropTable(db, true);
                    RFIDTaskIndexDao.createTable(db, true);
                }

                // Both last blocks rebuild USER, so any upgrade from below 50 ends with an empty
                // USER table whatever the ALTER and UPDATE steps above did.
                if(oldVersion < 49){
                    UserDao.dropTable(db, true);
                    UserDao.createTable(db, true);
                }

                if(oldVersion < 50){
                    UserDao.dropTable(db, true);
                    UserDao.createTable(db, true);
                }
            }
        };
        // The first getWritableDatabase call runs onCreate or onUpgrade if needed; the helper
        // caches the open database, so the next line gets the same one. Write-ahead logging lets
        // reads proceed while a write is in progress.
        helper.getWritableDatabase().enableWriteAheadLogging();
        daoMaster = new DaoMaster(helper.getWritableDatabase());
        // IdentityScopeType.None turns off greenDAO's entity cache, so each query builds new
        // objects instead of sharing one per key.
        daoSession = daoMaster.newSession(IdentityScopeType.None);

        // These twelve providers take the same session through static fields, so their queries
        // depend on initDao having run first.
        DBNotificationContentProvider.daoSession = daoSession;
        DBTaskUnitContentProvider.daoSession = daoSession;
        DBTaskTypeContentProvider.daoSession = daoSession;
        UserContentProvider.daoSession = daoSession;
        DBFileContentProvider.daoSession = daoSession;
        DBTaskContentProvider.daoSession = daoSession;
        DBStatusGroupContentProvider.daoSession = daoSession;
        DBTaskUserContentProvider.daoSession = daoSession;
        UserSettingsContentProvider.daoSession = daoSession;
        DBMapObjectContentProvider.daoSession = daoSession;
        MapObjectGroupContentProvider.daoSession = daoSession;
        HexLocationContentProvider.daoSession = daoSession;
    }

    // Returns null until init has run initDao.
    public DaoSession getDaoSession() {
        return this.daoSession;
    }

    // Android calls onTerminate only in emulated processes, so this stop-and-close sequence does
    // not run when a device kills the process.
    @Override
    public void onTerminate() {
        ForceSyncService_.intent(this).stop();
        NotificationService_.intent(this).stop();
        StatusTrackingService_.intent(this).stop();
        TaskTrackService_.intent(this).stop();
        BeaconTaskService_.intent(this).stop();
        helper.close();

        super.onTerminate();
    }
}

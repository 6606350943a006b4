/*
 * Watches the directories listed in the current user's RFID settings. Each file that is finished
 * writing or moved into one of them goes to an RFIDProcessor built with the parser for that
 * directory's format. onStartCommand registers on the event bus and builds the observers; a
 * settings update rebuilds them from scratch, a logout stops the service, and onDestroy stops the
 * observers and unregisters. One parser instance per format is shared by every processor of that
 * format.
 */
package eu.rallanor.rfid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Strings;

import eu.rallanor.MapPostApplication;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.rfid.RFIDProcessor;
import eu.rallanor.rfid.RFIDProcessorSettings;
import eu.rallanor.rfid.parsers.BotekRFIDParser;
import eu.rallanor.rfid.parsers.CTraceRFIDParser;
import eu.rallanor.rfid.parsers.RFIDFileResourceReader;
import eu.rallanor.rfid.parsers.RFIDParser;
import eu.rallanor.rfid.parsers.RFIDResourceReader;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsUpdatedEvent;
import eu.rallanor.utils.EventBusProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class RFIDFileObserverService extends Service implements IBinder.DeathRecipient {

    /**
     * Reacts to a file closed after writing, a file moved in, and the watched directory itself
     * being moved; onEvent skips events that have no file name.
     */
    private static final int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO
            | FileObserver.MOVE_SELF;

    private static final String TAG = "RFIDFileObserverService";

    private static final String DIRECTORIES_KEY = "directories";

    /**
     * Holding the observers also keeps them reachable, since a FileObserver that is garbage
     * collected stops delivering events.
     */
    private final List<RFIDFileObserver> mObservers = new ArrayList<RFIDFileObserverService.RFIDFileObserver>();

    /**
     * Keyed by the format names that serve as keys of the settings' directory map, so those keys
     * must match exactly.
     */
    private final Map<String, RFIDParser> mParsers = new HashMap<String, RFIDParser>();

    @Bean
    EventBusProxy mEventBus;

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    TableManager mTableManager;
    
    @Bean
    UserSettingsManager mUserSettingsManager;
    
    @Bean
    UserTimeZone mUserTimeZone;

    @App
    MapPostApplication mApplication;

    public RFIDFileObserverService() {
        RFIDResourceReader resourceReader = new RFIDFileResourceReader();
        mParsers.put("CTRACE", new CTraceRFIDParser(resourceReader));
        mParsers.put("BOTEK", new BotekRFIDParser(resourceReader));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering first keeps repeated start commands from registering the service twice.
        mEventBus.unregister(this);
        mEventBus.register(this);
        // Set before userSettingsUpdated, which passes this DAO into every processor it builds.
        this.mRFIDDataDao = mApplication.getDaoSession().getRFIDDataDao();
        userSettingsUpdated();
        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // method again.
        return START_STICKY;
    };

    RFIDDataDao mRFIDDataDao;

    /**
     * Runs on a bus background thread, so it can run at the same time as onStartCommand on the
     * main thread; changes to mObservers are synchronized on this service.
     */
    public void onEventAsync(UserSettingsUpdatedEvent event) {
        userSettingsUpdated();    	
    }

    /**
     * Always stops the current observers first, so an early return for missing settings or an
     * empty directory map leaves nothing watched.
     */
    private synchronized void userSettingsUpdated() {

        stop();

        Settings currentUserSettings = mUserSettingsManager.getCurrentUserSettings();
        if (currentUserSettings == null) {
            return;
        }

        Map<String, String> directories = getDirectories(currentUserSettings);
        if (directories.isEmpty()) {
            return;
        }
        
        for (Map.Entry<String, String> dirEntry : directories.entrySet()) {
			// Paths are relative to the external storage root; for example the entry BOTEK to
			// rfid/botek watches rfid/botek there with the Botek parser.
			File file = new File(Environment.getExternalStorageDirectory(), dirEntry.getValue());
        	
            // A directory that fails a check is logged and skipped while the others are still
            // watched.
            if (!file.exists()) {
                Log.e(TAG, "Path " + dirEntry.getValue() + " does not exists!");
                continue;
            }

            if (!file.isDirectory()) {
                Log.e(TAG, "File " + dirEntry.getValue() + " is not a directory!");
                continue;
            }

            if (!file.canRead()) {
                Log.e(TAG, "Cannot read directory " + dirEntry.getValue() + "!");
                continue;
            }

            if (!mParsers.containsKey(dirEntry.getKey())) {
                Log.e(TAG, "Unknown file format: " + dirEntry.getKey());
                continue;
            }
            
            RFIDProcessorSettings settings = RFIDProcessorSettings.builder()
					                                      .parser(mParsers.get(dirEntry.getKey()))
					                                      .eventBus(mEventBus)
					                                      .rfidDataDao(mRFIDDataDao)
					                                      .rfidTaskIndexDao(mApplication.getDaoSession().getRFIDTaskIndexDao())
					                                      .tableManager(mTableManager)
					                                      .userSettingManager(mUserSettingsManager)
					                                      .taskDataSource(mTaskDataSource)
					                                      .userTimeZone(mUserTimeZone)
					                                      .build();
			RFIDProcessor processor = new RFIDProcessor(settings, mApplication.getApplicationContext());


            mObservers.add(new RFIDFileObserver(file.getAbsolutePath(), processor));

        }

        // Watching starts only after every observer has been built.
        for (RFIDFileObserver rfidFileObserver : mObservers) {
            rfidFileObserver.startWatching();
        }

    }

    /**
     * Copies the directory map, giving an empty map when no RFID settings or directories are set.
     */
    private Map<String, String> getDirectories(Settings currentUserSettings) {
        Map<String, String> directories = new HashMap<String, String>();

        UserSettings.RfidSettings rfidSettings = currentUserSettings.userSettings.programSettings.rfid;
        
        if(rfidSettings != null && rfidSettings.directories != null){
        	directories.putAll(rfidSettings.directories);
        }
        return directories;
    }

    private synchronized void stop() {
        for (RFIDFileObserver rfidFileObserver : mObservers) {
            rfidFileObserver.stopWatching();
        }
        this.mObservers.clear();
    }

    /**
     * onEvent runs on the FileObserver's own background thread, not the main thread.
     */
    private static class RFIDFileObserver extends FileObserver {

        private String mDirectory;
        private RFIDProcessor mProcessor;

        public RFIDFileObserver(String path, RFIDProcessor processor) {
            super(path, CHANGES_ONLY);
            this.mDirectory = path;
            this.mProcessor = processor;
            Log.d(TAG, "Registering file observer for " + path);
        }

        @Override
        public void onEvent(int event, String path) {
            if (mProcessor == null || Strings.isNullOrEmpty(path)) {
                return;
            }
            try {
                // The processor gets the full path and the bare name, so directory /d with name
                // a.txt gives /d/a.txt and a.txt. An IOException is logged and the observer keeps
                // watching.
                mProcessor.process(mDirectory + File.separator + path, path);
            } catch (IOException e) {
                Log.e(TAG, "Unable to read file: " + path, e);
            }
        }
    };

    /**
     * A logout stops the service, which leads to onDestroy.
     */
    public void onEventAsync(LogoutEvent event) {
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stop();
        mEventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns null, so clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void binderDied() {
        startService(new Intent(this, RFIDFileObserverService_.class));

    }
}

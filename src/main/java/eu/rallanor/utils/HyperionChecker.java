/*
 * Decides whether a task needs an external status check and runs that check asynchronously.
 * hyperionRunningAndWifiEnabled keeps the given future, looks for a running service with a fixed
 * process name and for enabled Wi-Fi, and only when both hold sends an ordered broadcast with this
 * receiver as the final one. onReceive then completes the kept future from the result code. Each
 * failure path completes it with false and posts a sticky HyperionAndWifiRequiredEvent.
 * checkIfNeedToRun caches a per-parent decision that combines a user setting with whether the
 * parent has RFID-tagged tasks.
 */
package eu.rallanor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBTaskDao;
import eu.rallanor.dao.RFIDDataDao;
import eu.rallanor.dao.RFIDTaskIndexDao;
import eu.rallanor.data.Settings;
import eu.rallanor.events.HyperionAndWifiRequiredEvent;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;

import java.util.HashMap;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class HyperionChecker extends BroadcastReceiver {
    @App
    MapPostApplication mApplication;

    private RFIDDataDao mRFIDDataDao;
    
    /**
     * Decisions of checkIfNeedToRun keyed by task parent id; filled lazily and never cleared, so
     * later settings changes do not alter a parent already seen.
     */
    private HashMap<Integer, Boolean> mTasksRequireHyperionCheck;
    
    @RootContext
    Activity mCont;
    
    @RootContext
    Context mContext;

    @AfterInject
    void init() 
    {
      mTasksRequireHyperionCheck = new HashMap<Integer, Boolean>();
    }

    @Bean
    TaskDataSource mDataSource;

    @Bean
    EventBusProxy mEventBus;

    @Bean
    UserSettingsManager mSettingsManager;

    private Settings userSet;

    /**
     * Last result code read by onReceive; -1 until a broadcast reply arrives.
     */
    public int mResultCode = -1;

    /**
     * Loads the settings and the RFID DAO on first use, leaving each null while its source is
     * unavailable.
     */
    void initVars() {
        if (userSet == null && mSettingsManager!=null) {
            userSet = mSettingsManager.getCurrentUserSettings();
        }

        if (mRFIDDataDao == null && mApplication!=null) {
            mRFIDDataDao = mApplication.getDaoSession().getRFIDDataDao();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hyperion reports its status through the result code; 2 means it is running
        mResultCode = getResultCode();

        if (mResultCode == 2){
            future.complete(true);
        } else {
            future.complete(false);
            mEventBus.postSticky(new HyperionAndWifiRequiredEvent());
        }
    }

    /**
     * Set by hyperionRunningAndWifiEnabled before the broadcast goes out, so onReceive completes
     * the future of the most recent request.
     */
    CompletableFuture<Boolean> future;

    @Background
    public void hyperionRunningAndWifiEnabled(CompletableFuture<Boolean> result) {
        future = result;
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        WifiManager mainWifiObj = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);

        boolean isHyperionRunning = false, isWifiEnabled = mainWifiObj.isWifiEnabled();
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.process.equals("com.mobile.botek.DroidHyperion")) {
                isHyperionRunning = true;
            }
        }


        if (isHyperionRunning && isWifiEnabled) {
            askHyperionForResult();
        }  else {
            mEventBus.postSticky((new HyperionAndWifiRequiredEvent()));
            result.complete(false);
        }
    }

    @Background
    void askHyperionForResult() {
        Intent intent = new Intent();
        intent.setAction("com.mobile.botek.DroidHyperion.action.ACTION_CHECK_STATUS");
        // This object is the result receiver, and the initial code is RESULT_OK (-1); a receiver
        // that handles the action sets the code onReceive reads. If no receiver changes it,
        // onReceive sees -1, which is not 2, and completes with false.
        mCont.sendOrderedBroadcast(intent, null, this, null, Activity.RESULT_OK, null, null);
    }


    /**
     * Returns true only when the user setting taskCheckHyperionAndWifiEnabled is 1 and the query
     * finds a task that mDataSource can load. The query filters by localParentId, while the answer
     * is cached under getParentId().
     */
    public boolean checkIfNeedToRun(Task mTask) {
        initVars();

        if (mTasksRequireHyperionCheck == null) {
           return false;
        }
        if (mTasksRequireHyperionCheck.containsKey(mTask.getParentId())) {
            return mTasksRequireHyperionCheck.get(mTask.getParentId());
        }

        boolean isHyperionCheckEnabled = false;

        if (userSet != null && userSet.userSettings != null && userSet.userSettings.taskSettings != null && userSet.userSettings.taskSettings.taskCheckHyperionAndWifiEnabled == 1) {
            isHyperionCheckEnabled = true;
        }

        // Selects ids of DBTASK rows under this local parent whose id appears in RFIDTASK_INDEX
        // with a non-empty RFID; only the first row is examined.
        Cursor cursor = mRFIDDataDao.getDatabase().rawQuery(
                "select " + DBTaskDao.Properties.Id.columnName + " from DBTASK where " + DBTaskDao.Properties.LocalParentTaskId.columnName + "=? and " + DBTaskDao.Properties.Id.columnName + " in ( select " + RFIDTaskIndexDao.Properties.TaskId.columnName + " from RFIDTASK_INDEX where " + RFIDTaskIndexDao.Properties.Rfid.columnName + "!='')", new String[]{String.valueOf(mTask.localParentId)});

        boolean hasRdf = false;
        boolean need = isHyperionCheckEnabled;
        try {
            if (cursor.moveToNext()) {
                long localParentTaskId = cursor.getLong(0);
                // An exception from the cursor or from this lookup leaves hasRdf false, which
                // makes the result false.
                mDataSource.getById(localParentTaskId);
                hasRdf = true;
            }
        } catch (Exception e){
            //no task in list
        } finally {
            cursor.close();
        }

        if (need && hasRdf) {
            need = true;
        } else {
            need = false;
        }

        mTasksRequireHyperionCheck.put(mTask.getParentId(), need);
        return need;
    }

}

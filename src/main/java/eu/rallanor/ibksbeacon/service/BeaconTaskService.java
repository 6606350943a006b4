/*
 * Runs a started service that tracks the logged-in user's beacon and flags that user's running
 * tasks when the beacon stays far away too long. Each start looks up the beacon id in the
 * background and starts a 3-second fixed-rate timer. Each tick registers a BeaconDelegate for that
 * id once, then scans and runs the disconnect check. The delegate compares each update's accuracy
 * with a distance threshold, posts one far warning per task, and records when the beacon first
 * became far. The timer and delegate callbacks share beaconIsFar, timeWhenSetBeaconFar and the two
 * task-id maps.
 */
package eu.rallanor.ibksbeacon.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;

import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.dao.User;
import eu.rallanor.events.BeaconDisconnectOrFarWarningEvent;
import eu.rallanor.events.BeaconUpdateEvent;
import eu.rallanor.ibksbeacon.ASBleScanner;
import eu.rallanor.ibksbeacon.Beacon;
import eu.rallanor.ibksbeacon.BeaconDelegate;
import eu.rallanor.ibksbeacon.BeaconServiceManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.tracking.events.TaskAutoStatusChanged;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.MapPostDataLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class BeaconTaskService extends Service {
    private static final String TAG = "BeaconTaskService";
    /**
     * Taken from the shared BeaconServiceManager in onCreate rather than injected, so it is null
     * until onCreate runs.
     */
    BeaconServiceManager mBeaconServiceManager;

    @Bean
    TaskDataSource mDataSource;
    @Bean
    MapPostDataLoader mLoader;
    @Bean
    UserManager mUserManager;
    @Bean
    TableManager mTableManager;
    @Bean
    StatusGroupManager mStatusManager;
    @Bean
    EventBusProxy mEventBus;

    /**
     * Stays empty until getUserBeaconId finds the logged-in user, and the timer task does nothing
     * while it is empty.
     */
    private String beaconID = "";
    private final ScheduledExecutorService mExecutor =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * A null value means no timer is scheduled, and startTimer relies on this to avoid scheduling
     * twice.
     */
    private volatile ScheduledFuture<?> mFuture = null;
    private final Object mSync = new Object();
    private boolean isAnyActiveTask;
    private boolean isFar = false;
    private boolean missDetected = false;
    /**
     * Compared with the absolute value of Beacon.getAccuracy(), so a reading of 10 or more counts
     * as far.
     */
    private double beaconFarThreshold = 10;
    /**
     * Measured in milliseconds from timeWhenSetBeaconFar: 360000 ms is 6 minutes.
     */
    private long beaconDisconnectThresholdTime = 360000; // 6min
    private long lastBeaconUpdateTime = System.currentTimeMillis();
    private boolean beaconIsFar = false;
    /**
     * While beaconIsFar is true this holds the time the beacon was first seen far, and the
     * disconnect countdown runs from it.
     */
    private long timeWhenSetBeaconFar = System.currentTimeMillis();
    /**
     * Formats the time string sent with each BeaconUpdateEvent.
     */
    SimpleDateFormat sdf= new SimpleDateFormat("dd.MM.yyyy hh:mm:ss");

    /**
     * Used as a set of task ids (the values are empty strings). A task appears here after one far
     * warning, and leaves when a near reading arrives for it.
     */
    private HashMap<String, String> alertedTasksFar = new HashMap<String,String>();
    /**
     * Also used as a set of task ids: tasks already marked as a problem, which get no more far
     * warnings or disconnect saves.
     */
    private HashMap<String, String> disconnectedTasks = new HashMap<String,String>();

    private boolean gotUserBeacon = false;
    /**
     * Called through BeaconTaskService_, which queues it on a background executor, so callers
     * return before beaconID is set.
     */
    @Background
    public void getUserBeaconId() {
        User user = mUserManager.getLoggedInUser();
        try {
            // Takes beaconID from the FacebookID field of the accessible user whose id matches.
            // Any exception ends the search with gotUserBeacon still false, so the next timer tick
            // tries again.
            for (eu.rallanor.user.User u : mLoader.getAccessibleUsers()
                    .users) {
                if (u.id == user.getUserId()) {
                    beaconID = u.FacebookID;
                    gotUserBeacon = true;
                }
                Log.v("t", "t");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a new list of the user's tasks that have a nonzero parent id and a started or
     * restarted status. It returns an empty list when no user is logged in, and the tasks
     * collected so far on IOException.
     */
    public List<Task> getActiveTasks() {
        ArrayList<Task> enabledTasks = new ArrayList<Task>();
        User user = mUserManager.getLoggedInUser();
        if (user == null) {
            return enabledTasks;
        }
        try {
            for (Task task : mDataSource.getByTaskIds(mDataSource.getTaskIds(user))) {
                if (task.getParentId() == 0)
                    continue;
                if (task.getStatus() == Task.DEFAULT_STATUS_STARTED || task.getStatus() == Task.DEFAULT_STATUS_RESTARTED){
                    Log.e(TAG, task.getName());
                    Log.e(TAG, "THIS TASK IS STARTED");
                    enabledTasks.add(task);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        return enabledTasks;
    }


    /**
     * Runs every 3 seconds on mExecutor once startTimer has scheduled it.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (!gotUserBeacon){
                getUserBeaconId();
            }

            // Reads beaconID once so the check and the tracking calls below use the same value,
            // even if the background lookup writes beaconID meanwhile.
            final String beaconIdText = beaconID;
            if (beaconIdText == null || beaconIdText.trim().equals("")){
                // return to avoid making beacon services if we have no beacon UUID.
                return;
            }

            // Registers the delegate only for an id not yet tracked, so later ticks do not stack
            // duplicate delegates.
            if (!mBeaconServiceManager.areTrackingBeacon(beaconIdText)) {
                mBeaconServiceManager.addBeaconTracking(beaconIdText, new BeaconDelegate() {
                    public void onUpdate(Beacon beacon) {
                        Log.e("BEACON!", "Update for " + beacon.getUuid() + ": " +
                                beacon.getAccuracy());
                        beacon.getAdvData();
                        Date currentDate = new Date(System.currentTimeMillis());
                        System.out.println( sdf.format(currentDate) );
                        EventBus.getDefault().post(new BeaconUpdateEvent(beacon.getAccuracy(), sdf.format(currentDate)));
                        Log.e("BEACON!", "-----");
                        lastBeaconUpdateTime = System.currentTimeMillis();

                        // Check the beacon distance for each active task

                        List<Task> activeTasks = getActiveTasks();

                        // Every task sees the same accuracy here. With the threshold at 10, a
                        // reading of -12 gives 12 >= 10, so the task is warned once and the beacon
                        // is marked far. A reading of 8 clears the task's warning and restarts the
                        // countdown. With no active tasks, beaconIsFar is left as it was.
                        for (Task task: activeTasks) {
                            // Tasks already marked as disconnected get no further far alerts.
                            if (disconnectedTasks.containsKey(task.getId().toString())){
                                // This task is already disconnected, skip it
                                continue;
                            }
                            beacon.getAccuracy();
                            if (Math.abs(beacon.getAccuracy()) >= beaconFarThreshold) {
                                alertUserIfLeavingBeacon(task.getId());
                                // Keeps the first far time across repeated far readings, so the
                                // 6-minute countdown is not pushed back on each update.
                                if (!beaconIsFar){
                                    // Only set this once. Do not reset until beacon sees again
                                    timeWhenSetBeaconFar = System.currentTimeMillis();
                                }
                                beaconIsFar = true;
                            } else {
                                alertedTasksFar.remove(task.getId().toString());
                                beaconIsFar = false;
                                // Setting this to now on a near reading means the next far stretch
                                // is measured from about the time the beacon was last near.
                                timeWhenSetBeaconFar = System.currentTimeMillis();
                            }
                        }
                    }

                    public void onEnterRegion(Beacon beacon, boolean firstTimeEnter) {
                        Log.e("BEACON!", "Beacon has entered region: " + beacon.getUuid() + Float.toString(beacon.getAccuracy()));

                    }

                    public void onLeaveRegion(Beacon beacon) {
                        Log.e("BEACON!", "Beacon has left region: " + beacon.getUuid());
                        // timeWhenSetBeaconFar is not touched here, so the countdown runs from
                        // whatever time it last held.
                        beaconIsFar = true;
                    }
                });
            } else {
                Log.e(TAG, "WE ARE TRACKING THIS UUID: " + beaconIdText);
                Beacon beacon = mBeaconServiceManager.getBeacon(beaconIdText);
                if (beacon != null)
                {
                    beacon.getAccuracy();
                }
            }
            // Runs on every tick, whether or not the delegate was registered on this tick.
            mBeaconServiceManager.checkBeacons();
            mBeaconServiceManager.startScan();
            checkIfBeaconDisconnectTime();

        }
    };

    @Override
    public void onCreate() {
        // In BeaconTaskService_, init_ injects the beans before this runs.
        mBeaconServiceManager = BeaconServiceManager.sharedInstance();
        super.onCreate();
    }

    /**
     * Posts at most one far warning per task id. A task is warned again only after a near reading
     * removes it from alertedTasksFar. Disconnected tasks are never warned.
     */
    public void alertUserIfLeavingBeacon(Integer taskId){
        if (alertedTasksFar.containsKey(taskId.toString()) ||  disconnectedTasks.containsKey(taskId.toString())) {
            return;
        }
        EventBus.getDefault().post(new BeaconDisconnectOrFarWarningEvent());
        alertedTasksFar.put(taskId.toString(), "");
        return;
    }


    /**
     * Returns the first column in the table's column group for this fragment id, or null if that
     * group has no columns.
     */
    private Column getColumn(Table table, Integer fragmentId) {
        return Iterables.getFirst(table.columnGroups.get(fragmentId).columns
                .values(), null);
    }

    /**
     * Returns the first table for the task's type that has a column group for the fragment id, or
     * null if none has one.
     */
    private Table findTableWithRfidAttributes(Task task, Integer fragmentId)
            throws IOException {
        List<Table> tables = mTableManager.getByTaskType(task.getTypeId());
        for (Table table : tables) {
            if (table.columnGroups.containsKey(fragmentId)) {
                return table;
            }
        }
        return null;
    }

    private Table findTableWithAttr(Task task, Integer fragmentId)
            throws IOException {
        List<Table> tables = mTableManager.getByTaskType(task.getTypeId());
        for (Table table : tables) {
            if (table.columnGroups.containsKey(fragmentId)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Writes the current time as yyyy-MM-dd HH:mm:ss (for example 2000-01-31 14:05:09) into the
     * fragment's first column. It then sets the task to the problem status, saves it and posts
     * TaskAutoStatusChanged. Any exception is logged and swallowed, so callers cannot tell whether
     * the save worked.
     */
    private void performSave(Task task, String fragmentId) {
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String mDateTime = sdf.format(new Date());

            Values.ColumnGroupValueMap newValue = new Values.ColumnGroupValueMap();

            Table t = findTableWithAttr(task, Integer.parseInt(fragmentId));
            newValue.setValue(getColumn(t, Integer.parseInt(fragmentId)),
                    mDateTime);

            // The value map is keyed by the fragment id string, the same string used in the parse
            // above.
            mTableManager.setFragmentValues(task, fragmentId, t,
                    newValue.get(fragmentId));

            task.setStatus(Task.DEFAULT_STATUS_PROBLEM);

            mDataSource.save(task);
            mEventBus.post(new TaskAutoStatusChanged(task));
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Chooses a fragment id from the task type: 4, 5 and 6 each map to their own id, and any other
     * type is not saved. For example, type 5 saves fragment "4333".
     */
    public void setTaskProblemAttribute(Task task) {
        if (task.getTypeId() == 4) {
            performSave(task, "4332");
        } else if (task.getTypeId() == 5) {
            performSave(task, "4333");
        } else if (task.getTypeId() == 6) {
            performSave(task, "4334");
        }
    }
    /**
     * Marks every active task that is not disconnected yet as having a problem.
     */
    public void onBeaconDisconnect(){
        for (Task task: getActiveTasks()) {
            // Do not disconnect the task if already disconnected!
            if (disconnectedTasks.containsKey(task.getId().toString())){
                continue;
            }
            // onBeaconDisconnect still adds the task to disconnectedTasks when its type has no
            // fragment or the save failed, because performSave does not throw.
            try{
                setTaskProblemAttribute(task);
                disconnectedTasks.put(task.getId().toString(), "");
                // Reset this timer so we have to wait for stuff to reconnect
                lastBeaconUpdateTime = System.currentTimeMillis();
                beaconIsFar = false;
            } catch (Exception e){
                Log.e(TAG, e.toString());
            }
        }
        return;
    }

    /**
     * Returns at once unless the beacon is marked far. For example, far since time T and checked
     * at T+361000 gives 361000 > 360000, so tasks are disconnected. At exactly T+360000 nothing
     * happens yet.
     */
    public void checkIfBeaconDisconnectTime(){
        long now = System.currentTimeMillis();
        long timeSinceLastUpdate = now - timeWhenSetBeaconFar;
        if (!beaconIsFar){
            return;
        }

        // If the beacon has been far for too long, we should be disconnected
        if (timeSinceLastUpdate > beaconDisconnectThresholdTime){
            onBeaconDisconnect();
            // Clearing the far flag means a new far reading is needed to start another countdown.
            timeWhenSetBeaconFar = System.currentTimeMillis();
            beaconIsFar = false;
        }
        return;
    }
    /**
     * The task runs first with no delay, then every 3 seconds. The mSync lock and the null check
     * keep repeated start commands from adding schedules.
     */
    public void startTimer() {
        synchronized (mSync) {
            /* If the timer is not running, start it */
            if (mFuture == null && mUserManager.isLVMZDZ()) {
                final long period = 3;
                mFuture = mExecutor.scheduleAtFixedRate(mRunnable, 0, period,
                        TimeUnit.SECONDS);
            }
            else {
                super.onDestroy();
            }
        }
    }

    /**
     * cancel(true) may interrupt a tick that is running. onDestroy calls this while holding mSync.
     */
    public void stopTimer() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command repeats the beacon lookup. startTimer leaves an existing schedule as
        // it is.
        getUserBeaconId();
        startTimer();
        return super.onStartCommand(intent, flags, startId);
    }

    /* Service-related callbacks */
    @Override
    public void onDestroy() {
        synchronized (mSync) {
            stopTimer();
        }
        // After shutdownNow this executor accepts no new tasks, so this instance cannot restart
        // its timer.
        mExecutor.shutdownNow();
        ASBleScanner.stopScan();
        super.onDestroy();
    }

    public String getTaskBeaconUuid(Task task){
        return "00000000000000000000000000000000";
    }
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service. It only works as a started
        // service.
        return null;
    }

}

/*
 * Background service that applies automatic statuses to map objects and tasks whenever the device
 * comes within their configured radius. onStartCommand stores the logged-in user, subscribes to
 * the event bus and attaches a location listener. Each Location event then reaches onEventAsync on
 * a bus worker thread, which checks objects first and tasks second. Changed objects are saved in
 * one batch by UpdateObjectTask, which afterwards posts a TrackedObjectsUpdatedEvent. A
 * LogoutEvent clears the user and stops the service, and onDestroy removes both subscriptions.
 */
package eu.rallanor.objects.tracking;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.IBinder;
import android.util.Log;

import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.LocationListenerAdapter;
import eu.midetec.maps.LocationManager;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.tracking.events.TrackedObjectsUpdatedEvent;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskUtils;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.HandledAsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class StatusTrackingService extends Service {

    /**
     * Also used as the prefix for the worker thread name in onEventAsync.
     */
    private static final String TAG = StatusTrackingService.class.getCanonicalName();

    /**
     * The same instance must be passed to add and remove, so it is created once per service.
     */
    private final LocationListener mListener = new LocationListenerAdapter();

    /**
     * Lets only one UpdateObjectTask save at a time when location updates overlap.
     */
    private final ReentrantLock mLock = new ReentrantLock();

    /**
     * Owner of the auto-status tasks read in checkTasks; set on each start command and cleared on
     * logout.
     */
    private User mUser;

    @Bean
    UserManager mUserManager;

    @Bean
    TaskUtils mUtils;

    @Bean
    GroupDataSource mGroupDataSource;

    @Bean
    MapObjectDataSource mMapObjectDataSource;

    @Bean
    TaskDataSource mTaskDataSource;

    @Bean
    StatusGroupManager mStatusGroupManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mUser = mUserManager.getLoggedInUser();
        if (mUser == null) {
            stopSelf();
        }

        // Start commands can arrive many times, and greenrobot EventBus throws if the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        LocationManager.getInstance(getApplicationContext()).addLocationListener(mListener);

        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {

        // Each cleanup step is guarded separately so a failure in one still lets the other and
        // super.onDestroy run.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }

        try {
            LocationManager.getInstance(getApplicationContext()).removeLocationListener(mListener);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    public void onEvent(LogoutEvent event) {
        mUser = null;
        stopSelf();
    }

    /**
     * EventBus calls onEventAsync methods on its background pool, so the database work here stays
     * off the main thread.
     */
    public void onEventAsync(Location lastKnownLocation) {
        Thread.currentThread().setName(TAG + "-thread");
        checkObjects(lastKnownLocation);
        checkTasks(lastKnownLocation);
    }

    /**
     * For each auto-status task whose radius contains the location, applies the task's final
     * status. If a different next task exists, it is passed along with it; otherwise null is
     * passed with a different flag. A null result from isTaskInRadius counts as outside the
     * radius.
     */
    void checkTasks(Location lastKnownLocation) {
        if (lastKnownLocation != null) {
            List<Task> tasks = mTaskDataSource.getAutoStatusChangeTasks(mUser);
            for (Task task : tasks) {
                Boolean initialInAutoResponseArea = mUtils.isTaskInRadius(task, task.getAutoStatusChangeRadius(), lastKnownLocation);
                if (initialInAutoResponseArea != null && initialInAutoResponseArea) {

                    Task nextTask = mTaskDataSource.getNextAutoStatusChangeTask(task);
                    // Comparing localId stops a task from being chained to itself.
                    if (nextTask != null && nextTask.localId != task.localId) {
                        mTaskDataSource.setTaskStatus(nextTask, this, mStatusGroupManager.getFinalStatus(task), true, false, true, -1, true, true, task);
                    } else {
                        mTaskDataSource.setTaskStatus(null, this, mStatusGroupManager.getFinalStatus(task), true, true, true, -1, true, true, task);
                    }
                }
            }
        }
    }

    /**
     * Collects the qualifying objects from every started auto-checked group, sets each to its
     * group's autoStatus, and saves them in one batch. An IOException for one group is logged, and
     * the other groups are still processed.
     */
    void checkObjects(Location lastKnownLocation) {
        List<ObjectGroup> autoCheckedGroups = mGroupDataSource.getStartedAutoCheckedGroups();
        if (!autoCheckedGroups.isEmpty()) {
            List<MapObject> objects = Lists.newArrayList();
            for (ObjectGroup group : autoCheckedGroups) {
                try {
                    List<MapObject> mapObjects = mMapObjectDataSource.getByGroup(group);
                    for (MapObject mapObject : mapObjects) {
                        if (canChangeStatus(mapObject, lastKnownLocation)) {
                            mapObject.setStatus(String.valueOf(mapObject.getGroup().autoStatus));
                            objects.add(mapObject);
                        }
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Error", ex);
                }
            }

            // An async save starts only when at least one object changed.
            if (!objects.isEmpty())
                new UpdateObjectTask().execute(objects.toArray(new MapObject[0]));
        }
    }

    /**
     * An object qualifies only if all of these hold: its group has status 1 and auto-check on, it
     * lies within autoRadius metres of the location, it has a status, and that status differs from
     * the target. For example, with autoRadius 50 an object 42 m away qualifies, and one already
     * at the target status is skipped, so repeated updates do not resave it.
     */
    private boolean canChangeStatus(MapObject object, Location location) {
        return object.getGroup().status == 1 && object.getGroup().isAutoCheck() && object.getLocation().distanceTo(location) <= object.getGroup().autoRadius * 1 && object.hasStatus() && !String.valueOf(object.getGroup().autoStatus).equals(object.getStatus());
    }

    private class UpdateObjectTask extends HandledAsyncTask<MapObject, Void, Void> {

        private List<MapObject> mObjects;

        @Override
        protected Void doTask(MapObject... params) throws Exception {

            // Kept so onFinally can publish the same objects.
            mObjects = Lists.newArrayList(params);

            mLock.lock();
            try {
                // Save errors are caught and logged here, so they never reach onFailure.
                mMapObjectDataSource.save(params);
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
            } finally {
                mLock.unlock();
            }

            return null;
        }

        @Override
        protected void onFailure(Exception exception) {
            Log.e(TAG, "Error updating objects", exception);
        }

        @Override
        protected void onFinally() {
            // Subscribers receive the objects whose status was set in checkObjects.
            EventBus.getDefault().post(new TrackedObjectsUpdatedEvent(mObjects));
        }
    }

}

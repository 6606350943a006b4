/*
 * Turns location updates into near-task banners. For each Location from the event bus, and the
 * sticky one at startup, it checks in the background the ordered children of the processing task,
 * keeps those in a default or stopped status whose first target object is a GeoJSON point within
 * the user's radius, and passes them with the processing task to NearObjectDisplayer. An
 * AtomicBoolean lets one location be processed at a time; updates arriving meanwhile are dropped,
 * not queued. close() unregisters from the bus.
 */
package eu.rallanor.notifiers;

import android.location.Location;

import eu.rallanor.data.Settings;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.geojson.Point;
import org.osmdroid.util.GeoPoint;

@EBean
public class NearObjectNotifier {

	@Bean
	NearObjectDisplayer mNearObjectDisplayer;

	@Bean
	TaskDataSource mTaskDataSource;

	@Bean
	EventBusProxy mEventBus;

	@Bean
	StatusGroupManager mStatusGroupManager;

	@Bean
	UserSettingsManager mUserSettingsManager;

	/**
	 * Claimed in onEventAsync and cleared at the end of processLocation; it is the only guard
	 * against overlapping runs.
	 */
	private AtomicBoolean processing = new AtomicBoolean(false);

	@AfterInject
	public void init() {
		mEventBus.register(this);
		// Processes the last sticky Location right away so nearby tasks appear without waiting for
		// a new fix; null is ignored by onEventAsync.
		onEventAsync(mEventBus.getStickyEvent(Location.class));
	}

	public void onEventAsync(Location pLocation) {
		// compareAndSet checks and claims the flag in one step, so two bus threads cannot both
		// start a run.
		if ((pLocation != null) && processing.compareAndSet(false, true)) {
			processLocation(pLocation);
		}
	}


	@Background
	protected void processLocation(Location pLocation) {
		// Without settings nothing is checked, yet the flag is still cleared below.
		Settings sett = mUserSettingsManager.getCurrentUserSettings();
		if (sett != null) {
			try {
				int nearTaskRadius = sett.userSettings.programSettings.nearTaskRadius;
				// A radius of 0 or less turns the check off.
				if (nearTaskRadius > 0) {
					List<Task> tasksNear = collectTasksNear(pLocation, nearTaskRadius);
					if (!tasksNear.isEmpty()) {
						// NearObjectDisplayer compares this task's id with the previous one to
						// decide whether to redraw.
						Task processingChildRecursive = mTaskDataSource.getProcessingChildRecursive(0L);
						mNearObjectDisplayer.show(tasksNear, processingChildRecursive);
					}
				}
			} catch (Exception e) {
				// Ignore...
			}
		}
		// Reached after any Exception too, since the catch above swallows it; a flag left set
		// would block every later location.
		processing.set(false);
	}

	private List<Task> collectTasksNear(final Location location, final int nearTaskRadius) {
		List<Task> nearTasks = new ArrayList<>();
		// With no processing task the list stays empty and processLocation shows nothing.
		Task processingChild = mTaskDataSource.getProcessingChild(0L);
		if (processingChild != null) {
			GeoPoint geo = Utils.convert(location);

			List<Task> childrenOrdered = mTaskDataSource.getChildrenOrdered(processingChild);
			for (Task task : childrenOrdered) {
				// Child order is kept, so the banner lists tasks in that order.
				if (defaultOrStopped(task)) {
					if (near(task, geo, nearTaskRadius)) {
						nearTasks.add(task);
					}
				}
			}
		}
		return nearTasks;
	}

	private boolean defaultOrStopped(Task task) {
		return mStatusGroupManager.isDefault(task) || mStatusGroupManager.isStopped(task);
	}

	/**
	 * Only the first target and its first task object are checked; anything that is not a GeoJSON
	 * Point is never near. GeoPoint.distanceTo gives meters and the test is inclusive, so 50.0 m
	 * with radius 50 counts.
	 */
	private boolean near(Task task, GeoPoint geo, int nearTaskRadius) {
		if (!task.getTarget().isEmpty()) {

			List<TaskObject> taskObjects = mTaskDataSource.getTaskObjects(task, task.getTarget().get(0).id);
			if (!taskObjects.isEmpty()) {
				TaskObject firstTaskObject = taskObjects.get(0);
				Object geoJSON = firstTaskObject.getGeoJSON();
				if (geoJSON instanceof Point) {
					return Utils.toPoint(((Point) geoJSON).getCoordinates()).distanceTo(geo) <= nearTaskRadius;
				}
			}
		}
		return false;
	}

	public void close() {
		mEventBus.unregister(this);
	}
}

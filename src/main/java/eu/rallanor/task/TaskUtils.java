/*
 * Checks whether the device's last known location is close enough to a task's first target object.
 * isAcceptableDistanceToTarget picks a radius from the logged-in user or the task.
 * isTaskInRadius(task, distance) takes the location from the sticky Location event on the default
 * EventBus, and the three-argument form measures from the centre of the object's bounding box.
 */
package eu.rallanor.task;

import android.location.Location;

import de.greenrobot.event.EventBus;

import eu.rallanor.dao.User;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.utils.Utils;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.geojson.GeoJsonObject;

@EBean
public class TaskUtils {

    @Bean
    TaskDataSource mDataSource;

    @Bean
    UserManager mUserManager;

    public boolean isAcceptableDistanceToTarget(Task task) {

        User user = mUserManager.getLoggedInUser();
        // Only CleanR users are checked; for any other user the distance never matters.
        if (!mUserManager.isCleanR()) return true;

        // Null radii count as 0, e.g. with-objects 50, without-objects null, task with no objects:
        // distance becomes 0, so the task's own radius is used.
        int distance = user.getRadiusWithObjects() == null ? 0 : user.getRadiusWithObjects();
        int distance2 = user.getRadiusWithoutObjects() == null ? 0 : user.getRadiusWithoutObjects();

        if (!task.hasObjects()) {
            distance = distance2;
        }
        if (distance <= 0) {
            // Fall back to the task's status change radius.
            distance = task.getStatusChangeRadius();
        }
        return isTaskInRadius(task, distance);
    }

    public boolean isTaskInRadius(Task task, int distance) {
        Boolean value = isTaskInRadius(task, distance, EventBus.getDefault().getStickyEvent(Location.class));
        // A null result, meaning no check could be made, counts as inside; only an explicit false
        // rejects.
        return value == null || value;
    }

    public Boolean isTaskInRadius(final Task task, final int distance, final Location location) {
        Boolean result = null;
        // Null when distance is 0 or less, the target list is empty, no stored object is found or
        // it has no geometry; false when there is no location.
        if (distance > 0 && !task.getTarget().isEmpty()) {
            if (location != null) {
                List<TaskObject> taskObjects = task.getTarget();
                TaskObject firstObject = taskObjects.get(0);

                List<TaskObject> objects = mDataSource.getTaskObjects(task, firstObject.id);

                if (objects != null && !objects.isEmpty()) {
                    GeoJsonObject object = objects.get(0).getGeoJSON();
                    if (object != null) {
                        int objectDistance = 1;
                        // Inside when the bounding-box centre is no farther than distance from the
                        // location; the factor is 1, so distance 100 means a distanceTo of at most
                        // 100.
                        result = Utils.toBoundingBox(object).getCenter().distanceTo(Utils.convert(location)) <= (objectDistance * distance);
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

}

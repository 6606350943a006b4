/*
 * Event that StatusTrackingService posts after saving auto-status changes; it holds the changed
 * map objects, storing the given list itself.
 */
package eu.rallanor.objects.tracking.events;

import eu.rallanor.objects.data.MapObject;

import java.util.List;

public class TrackedObjectsUpdatedEvent {

    private final List<MapObject> mObjects;

    public TrackedObjectsUpdatedEvent(List<MapObject> mObjects) {
        this.mObjects = mObjects;
    }

    public List<MapObject> getObjects() {
        return mObjects;
    }
}

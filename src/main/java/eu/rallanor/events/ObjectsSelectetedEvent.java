/*
 * Wraps a set of MapObject instances behind a final field and getter; the set is kept as passed,
 * not copied, so later changes by the sender stay visible.
 */
package eu.rallanor.events;

import eu.rallanor.objects.data.MapObject;

import java.util.Set;

/**
 * 
 * Results from selecting objects by dragging map
 *
 */
public class ObjectsSelectetedEvent {
    private final Set<MapObject> mObjects;

    public ObjectsSelectetedEvent(Set<MapObject> objects) {
        this.mObjects = objects;
    }

    public Set<MapObject> getObjects() {
        return mObjects;
    }
}

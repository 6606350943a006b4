/*
 * Holds a list of map objects given at construction and hands back that same list reference
 * through getObjects.
 */
package eu.rallanor.objects.events;

import eu.rallanor.objects.data.MapObject;

import java.util.List;

public class MapObjectsUpdatedEvent {

    private final List<MapObject> mObjects;

    public MapObjectsUpdatedEvent(List<MapObject> objects) {
        mObjects = objects;
    }

    public List<MapObject> getObjects() {
        return mObjects;
    }
}

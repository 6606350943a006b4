/*
 * Marker event with no payload; subscribers react to its type alone.
 */
package eu.rallanor.objects.tracking.events;

public class MapObjectSyncCompletedEvent {

    public MapObjectSyncCompletedEvent() {
    }

}

/*
 * Immutable event object carrying one GeoPoint, fixed when the event is built.
 */
package eu.rallanor.map.event;

import org.osmdroid.util.GeoPoint;

public class MapTappedEvent {
	private final GeoPoint mPoint;

	public MapTappedEvent(GeoPoint mPoint) {
		this.mPoint = mPoint;
	}
	
	public GeoPoint getPoint() {
		return this.mPoint;
	}
}

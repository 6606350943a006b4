/*
 * Pairs an object id string with an osmdroid GeoPoint in final public fields set once by the
 * constructor.
 */
package eu.rallanor.events;

import org.osmdroid.util.GeoPoint;

public class ObjectLocationChangedEvent {
	public final String mObjectId;
	public final GeoPoint mLocation;

	public ObjectLocationChangedEvent(String objectId, GeoPoint mLocation) {
		this.mObjectId = objectId;
		this.mLocation = mLocation;
	}
}

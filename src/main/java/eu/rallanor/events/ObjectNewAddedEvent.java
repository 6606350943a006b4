/*
 * Holds an ObjectNew and an ObjectGroup in public, non-final fields, both set by the constructor.
 */
package eu.rallanor.events;

import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectNew;

public class ObjectNewAddedEvent {

	public ObjectNew mObj;
	public ObjectGroup g;

	public ObjectNewAddedEvent(ObjectNew mObj, ObjectGroup g) {
		this.mObj = mObj;
		this.g = g;
	}

}

/*
 * Holds an ObjectNew and an ObjectGroup in public, non-final fields; the constructor sets both and
 * performs no checks.
 */
package eu.rallanor.events;

import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectNew;

public class ShowObjectSavedEvent {

	public ObjectNew o;
	public ObjectGroup objectGroup;

	public ShowObjectSavedEvent(ObjectNew obj, ObjectGroup _objectGroup) {
		this.o = obj;
		this.objectGroup = _objectGroup;
	}

}

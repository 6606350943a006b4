/*
 * Carries a boxed Integer id, so a null id is accepted and stored.
 */
package eu.rallanor.events;

public class ShowObjectDeletedEvent {
	public Integer id;

	public ShowObjectDeletedEvent(Integer _id) {
		id = _id;
	}

}

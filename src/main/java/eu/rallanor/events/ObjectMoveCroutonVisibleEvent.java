package eu.rallanor.events;

/**
 * Controls crouton which is presented when object is being moved
 * 
 */
public class ObjectMoveCroutonVisibleEvent {
	/**
	 * True shows the crouton used while moving an object; false hides it.
	 */
	public boolean visible;

	public ObjectMoveCroutonVisibleEvent(boolean visible) {
		this.visible = visible;
	}
}

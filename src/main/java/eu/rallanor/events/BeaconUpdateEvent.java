package eu.rallanor.events;

/**
 * Beacon configuration changed and update GUI in animal information tab
 * 
 */
public class BeaconUpdateEvent {
	/**
	 * Time and distance reported for the beacon; both are stored exactly as passed.
	 */
	public String time;
	public float distance;

	public BeaconUpdateEvent(float distance, String time) {
		this.distance = distance;
		this.time = time;
	}
}

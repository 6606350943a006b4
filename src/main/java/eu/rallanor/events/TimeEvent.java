/*
 * Carries a single final long time value in the public field now.
 */
package eu.rallanor.events;

public class TimeEvent {
	public final long now;

	public TimeEvent(long now) {
		this.now = now;
	}
}

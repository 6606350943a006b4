package eu.rallanor.events;

/**
 * Event broadcast when logout is successful
 *
 */
public class LogoutEvent {
	
}

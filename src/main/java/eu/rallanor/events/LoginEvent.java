package eu.rallanor.events;

/**
 * Event broadcast when login is successful
 *
 */
public class LoginEvent {
	
}

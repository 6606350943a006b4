package eu.rallanor.events;

/**
 * LocatePrey song completed close activity
 */
public class CloseTabActivityEvent {

}

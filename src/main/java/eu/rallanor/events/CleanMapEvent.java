package eu.rallanor.events;

/**
 * Event fired to clean map when data is imported and new settings file set
 * 
 */
public class CleanMapEvent {

}

package eu.rallanor.events;

/**
 * Beacon disconnect or too far
 * 
 */
public class BeaconDisconnectOrFarWarningEvent {

}

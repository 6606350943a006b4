/*
 * Marker class with no fields; receivers react to its type alone.
 */
package eu.rallanor.events;

public class HyperionAndWifiRequiredEvent {

}

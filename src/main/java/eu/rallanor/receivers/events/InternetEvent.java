/*
 * Connectivity event for general internet state, adding nothing to its base.
 */
package eu.rallanor.receivers.events;

public class InternetEvent extends ConnectivityEvent {
    public InternetEvent(boolean connected) {
        super(connected);
    }
}

/*
 * Connectivity event for mobile internet state, adding nothing to its base.
 */
package eu.rallanor.receivers.events;

public class MobileInternetEvent extends ConnectivityEvent {
    public MobileInternetEvent(boolean connected) {
        super(connected);
    }
}

/*
 * Connectivity event for WiFi internet state, adding nothing to its base.
 */
package eu.rallanor.receivers.events;

public class WiFiInternetEvent extends ConnectivityEvent {
    public WiFiInternetEvent(boolean connected) {
        super(connected);
    }
}

/*
 * Immutable event carrying one enabled flag for the GPS state.
 */
package eu.rallanor.receivers.events;

public class GpsEvent {
    private final boolean mEnabled;

    public GpsEvent(boolean enabled) {
        this.mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}

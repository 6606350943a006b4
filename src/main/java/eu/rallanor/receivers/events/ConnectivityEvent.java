/*
 * Abstract base for connectivity events holding one immutable connected flag, set by subclasses.
 */
package eu.rallanor.receivers.events;

public abstract class ConnectivityEvent {
    private final boolean mConnected;

    public ConnectivityEvent(boolean connected) {
        this.mConnected = connected;
    }

    public boolean isConnected() {
        return mConnected;
    }
}

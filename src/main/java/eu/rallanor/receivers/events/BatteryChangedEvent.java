/*
 * Immutable event carrying a battery level as a single byte value.
 */
package eu.rallanor.receivers.events;

public class BatteryChangedEvent {
    private final byte mLevel;

    public BatteryChangedEvent(byte level) {
        mLevel = level;
    }

    public byte getLevel() {
        return mLevel;
    }
}

/*
 * Carries one final dev flag; the no-argument constructor sets it to false.
 */
package eu.rallanor.events;

public class NotifyUpdateApplicationEvent {
    private final boolean mDev;

    public NotifyUpdateApplicationEvent(boolean dev) {
        mDev = dev;
    }

    public NotifyUpdateApplicationEvent() {
        mDev = false;
    }

    public boolean isDev() {
        return mDev;
    }

}

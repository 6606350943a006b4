/*
 * Carries one final tab index, read through getTabIndex; no range check is made here.
 */
package eu.rallanor.events;

public class TabSelectionEvent {
    private final int mTabIndex;

    public TabSelectionEvent(int mTabIndex) {
        this.mTabIndex = mTabIndex;
    }

    public int getTabIndex() {
        return mTabIndex;
    }
}

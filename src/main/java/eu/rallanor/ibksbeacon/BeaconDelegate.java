/*
 * Callbacks that a tracker of one region UUID receives as its beacon is seen, updated and lost.
 */
package eu.rallanor.ibksbeacon;

public interface BeaconDelegate {

    void onEnterRegion(Beacon beacon, boolean first);

    void onUpdate(Beacon beacon);

    void onLeaveRegion(Beacon beacon);

}

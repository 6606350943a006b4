/*
 * Snapshot of traffic entries and their combined region, stamped with its creation time in
 * milliseconds.
 */
package eu.midetec.android.traffic;

import eu.midetec.maps.Region;

import java.util.List;

public class TrafficData {
	public long timestamp;
	public List<TrafficInfo> data;
	public Region region;

	public TrafficData() {
		timestamp = System.currentTimeMillis();
	}
}

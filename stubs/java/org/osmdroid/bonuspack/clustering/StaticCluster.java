/*
 * Stand-in for osmbonuspack's StaticCluster: only the members this app calls, plus what the
 * clusterers in this package need to build one. A group of markers shown as one marker.
 */
package org.osmdroid.bonuspack.clustering;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;

public class StaticCluster {

	private final ArrayList<Marker> mItems = new ArrayList<Marker>();
	private GeoPoint mCenter;
	private Marker mMarker;

	StaticCluster(Marker first) {
		add(first);
	}

	/**
	 * Adds a marker and moves the cluster position to the mean of its members' positions.
	 */
	void add(Marker marker) {
		mItems.add(marker);
		double lat = 0, lon = 0;
		for (Marker item : mItems) {
			lat += item.getPosition().getLatitude();
			lon += item.getPosition().getLongitude();
		}
		mCenter = new GeoPoint(lat / mItems.size(), lon / mItems.size());
	}

	public int getSize() {
		return mItems.size();
	}

	public Marker getItem(int index) {
		return mItems.get(index);
	}

	public GeoPoint getPosition() {
		return mCenter;
	}

	void setMarker(Marker marker) {
		mMarker = marker;
	}

	Marker getMarker() {
		return mMarker;
	}
}

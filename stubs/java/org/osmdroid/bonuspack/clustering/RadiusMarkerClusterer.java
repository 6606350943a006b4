/*
 * Stand-in for osmbonuspack's RadiusMarkerClusterer: only the members this app calls. Each marker
 * not yet in a group starts one and takes every other free marker within a radius on screen
 * (in pixels at the current zoom level).
 */
package org.osmdroid.bonuspack.clustering;

import android.content.Context;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class RadiusMarkerClusterer extends MarkerClusterer {

	/** Grouping radius, in pixels. */
	protected int mRadiusInPixels;

	public RadiusMarkerClusterer(Context context) {
		super();
		float density = context.getResources().getDisplayMetrics().density;
		mRadiusInPixels = (int) (50 * density);
		mTextPaint.setTextSize(15 * density);
	}

	@Override
	protected ArrayList<StaticCluster> clusterer(MapView mapView) {
		int zoom = mapView.getZoomLevel();
		List<Marker> free = new ArrayList<Marker>(getItems());
		List<Point> pixels = new ArrayList<Point>(free.size());
		for (Marker marker : free) {
			pixels.add(TileSystem.LatLongToPixelXY(marker.getPosition().getLatitude(),
					marker.getPosition().getLongitude(), zoom, null));
		}
		long radius2 = (long) mRadiusInPixels * mRadiusInPixels;
		ArrayList<StaticCluster> clusters = new ArrayList<StaticCluster>();
		while (!free.isEmpty()) {
			Marker seed = free.remove(0);
			Point seedPixel = pixels.remove(0);
			StaticCluster cluster = new StaticCluster(seed);
			for (int i = 0; i < free.size(); ) {
				long dx = pixels.get(i).x - seedPixel.x;
				long dy = pixels.get(i).y - seedPixel.y;
				if (dx * dx + dy * dy <= radius2) {
					cluster.add(free.remove(i));
					pixels.remove(i);
				} else {
					i++;
				}
			}
			clusters.add(cluster);
		}
		return clusters;
	}
}

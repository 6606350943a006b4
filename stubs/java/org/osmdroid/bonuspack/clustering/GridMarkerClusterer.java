/*
 * Stand-in for osmbonuspack's GridMarkerClusterer: only the members this app calls. Groups the
 * markers that fall into the same square cell of a pixel grid laid over the map at the current
 * zoom level.
 */
package org.osmdroid.bonuspack.clustering;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class GridMarkerClusterer extends MarkerClusterer {

	/** Side of a grid cell, in map pixels. */
	protected int mGridSize = 50;

	public GridMarkerClusterer() {
		super();
	}

	@Override
	protected ArrayList<StaticCluster> clusterer(MapView mapView) {
		int zoom = mapView.getZoomLevel();
		Map<Long, StaticCluster> cells = new LinkedHashMap<Long, StaticCluster>();
		Point pixel = new Point();
		for (Marker marker : getItems()) {
			TileSystem.LatLongToPixelXY(marker.getPosition().getLatitude(),
					marker.getPosition().getLongitude(), zoom, pixel);
			long cell = ((long) (pixel.x / mGridSize) << 32) | (pixel.y / mGridSize);
			StaticCluster cluster = cells.get(cell);
			if (cluster == null) {
				cells.put(cell, new StaticCluster(marker));
			} else {
				cluster.add(marker);
			}
		}
		return new ArrayList<StaticCluster>(cells.values());
	}
}

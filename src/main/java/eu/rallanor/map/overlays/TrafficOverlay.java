/*
 * Draws traffic segments from a TrafficManager as coloured paths on the map. The overlay registers
 * itself as the manager's listener and starts updates in the constructor. Each update replaces the
 * stored segment list and asks the map to redraw, and draw projects each segment's coordinates to
 * pixels. stopUpdates and startUpdates pause and resume the feed.
 */
package eu.rallanor.map.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import eu.midetec.android.traffic.TrafficData;
import eu.midetec.android.traffic.TrafficInfo;
import eu.midetec.android.traffic.TrafficManager;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public class TrafficOverlay extends Overlay implements TrafficManager.OnUpdatedTrafficListener {

	private final TrafficManager mTrafficManager = new TrafficManager();
	
	private final List<TrafficInfo> mTrafficData = new ArrayList<TrafficInfo>();
	/**
	 * Reused for every projected coordinate in draw instead of allocating a point per vertex.
	 */
	private Point point = new Point();
	
	private MapView mMap;

	public TrafficOverlay(Context context, MapView mapView) {
		super(context);
		mMap = mapView;
		mTrafficManager.setOnUpdateTrafficListener(this);
		mTrafficManager.startTrafficUpdates();
	}

	public void stopUpdates() {
		mTrafficManager.stopTrafficUpdates();
	}

	public void startUpdates() {
		mTrafficManager.startTrafficUpdates();
	}

	@Override
	public void onUpdatedTraffic(TrafficManager trafficManager,
			TrafficData trafficData) {
		// Clearing before copying makes each update replace, not extend, the previous data.
		mTrafficData.clear();

		for (TrafficInfo trafficInfo : trafficData.data) {
			mTrafficData.add(trafficInfo);
		}

		mMap.invalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}

		// Nothing is drawn at zoom 10 or lower.
		if (mapView.getZoomLevel() <= 10) {
			return;
		}

		Projection projection = mapView.getProjection();

		Paint paint = new Paint();

		for (TrafficInfo info : mTrafficData) {
			// A segment needs at least two coordinates to form a line.
			if (info.coordinates.length <= 1) {
				continue;
			}

			projection.toPixels(info.coordinates[0], point);

			Path path = new Path();
			path.moveTo(point.x, point.y);

			int length = info.coordinates.length;
			for (int i = 1; i < length; ++i) {

				projection.toPixels(info.coordinates[i], point);

				path.lineTo(point.x, point.y);
			}

			// Reset per segment so each path starts from default paint settings before its own
			// colour and 5-pixel round-capped stroke are applied.
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);

			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);

			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(7F);

			paint.setColor(info.color);
			paint.setStrokeWidth(5F);
			canvas.drawPath(path, paint);
		}
	}
}

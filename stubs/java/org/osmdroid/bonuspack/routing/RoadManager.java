/*
 * Stand-in for osmbonuspack's RoadManager: only the members this app calls. A road manager asks a
 * routing service for the road through waypoints; buildRoadOverlay turns a road into a Polyline
 * overlay through its points. Also holds the HTTP and encoded-polyline helpers its subclasses use.
 */
package org.osmdroid.bonuspack.routing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public abstract class RoadManager {

	private static final int DEFAULT_COLOR = 0x800000ff;
	private static final float DEFAULT_WIDTH = 5.0f;

	protected String mUserAgent = "osmdroid";

	/**
	 * The road through the waypoints, in order; a road whose status is not STATUS_OK on failure.
	 */
	public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

	/**
	 * The alternative roads through the waypoints, best first.
	 */
	public abstract Road[] getRoads(ArrayList<GeoPoint> waypoints);

	/**
	 * A line through the points of the road, in the given colour (ARGB) and width (pixels). A road
	 * whose status is not STATUS_OK has no route, so its line has no points.
	 */
	public static Polyline buildRoadOverlay(Road road, int color, float width) {
		Polyline roadOverlay = new Polyline();
		roadOverlay.setColor(color);
		roadOverlay.setWidth(width);
		if (road != null && road.mStatus == Road.STATUS_OK) {
			roadOverlay.setPoints(road.mRouteHigh);
		}
		return roadOverlay;
	}

	/**
	 * The road's line in the default style: semi-transparent blue, 5 pixels wide.
	 */
	public static Polyline buildRoadOverlay(Road road) {
		return buildRoadOverlay(road, DEFAULT_COLOR, DEFAULT_WIDTH);
	}

	/**
	 * GET request; returns the body as text, or null when the server cannot be reached or
	 * answers with an error status.
	 */
	protected String requestString(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", mUserAgent);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Decodes a line in the "encoded polyline" format (1e-5 degree precision) used by OSRM and
	 * Google directions.
	 */
	protected static ArrayList<GeoPoint> decodePolyline(String encoded) {
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] value = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				value[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += value[0];
			lng += value[1];
			points.add(new GeoPoint(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}

/*
 * Stand-in for osmbonuspack's GoogleRoadManager: only the members this app calls. Asks the Google
 * Directions web service (JSON output) for the driving road through the waypoints.
 */
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GoogleRoadManager extends RoadManager {

	public static final String DEFAULT_SERVICE = "https://maps.googleapis.com/maps/api/directions/json?";

	protected String mServiceUrl = DEFAULT_SERVICE;

	public GoogleRoadManager() {
	}

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		return getRoads(waypoints, false)[0];
	}

	@Override
	public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
		return getRoads(waypoints, true);
	}

	private Road[] getRoads(ArrayList<GeoPoint> waypoints, boolean alternatives) {
		if (waypoints.size() < 2) {
			return new Road[] { new Road() };
		}
		StringBuilder url = new StringBuilder(mServiceUrl);
		url.append("origin=").append(latLon(waypoints.get(0)));
		url.append("&destination=").append(latLon(waypoints.get(waypoints.size() - 1)));
		if (waypoints.size() > 2) {
			url.append("&waypoints=");
			for (int i = 1; i < waypoints.size() - 1; i++) {
				if (i > 1) {
					url.append("%7C"); // '|'
				}
				url.append(latLon(waypoints.get(i)));
			}
		}
		url.append("&mode=driving&alternatives=").append(alternatives);

		String json = requestString(url.toString());
		if (json == null) {
			return new Road[] { new Road() };
		}
		try {
			JSONObject response = new JSONObject(json);
			JSONArray routes = response.optJSONArray("routes");
			if (!"OK".equals(response.optString("status")) || routes == null || routes.length() == 0) {
				return new Road[] { new Road() };
			}
			Road[] roads = new Road[routes.length()];
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				Road road = new Road();
				// The totals are the sums over the legs between consecutive waypoints.
				JSONArray legs = route.getJSONArray("legs");
				for (int l = 0; l < legs.length(); l++) {
					JSONObject leg = legs.getJSONObject(l);
					road.mLength += leg.getJSONObject("distance").getDouble("value") / 1000.0;
					road.mDuration += leg.getJSONObject("duration").getDouble("value");
				}
				road.mRouteHigh = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
				road.mStatus = Road.STATUS_OK;
				roads[i] = road;
			}
			return roads;
		} catch (JSONException e) {
			return new Road[] { new Road() };
		}
	}

	private static String latLon(GeoPoint p) {
		return String.format(Locale.US, "%.6f,%.6f", p.getLatitude(), p.getLongitude());
	}
}

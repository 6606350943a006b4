/*
 * Stand-in for osmbonuspack's OSRMRoadManager: only the members this app calls. Asks an OSRM
 * routing server (HTTP API v1, "route" service) for the driving road through the waypoints.
 */
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class OSRMRoadManager extends RoadManager {

	/** Route service of the server; the coordinates are appended to it. */
	public static final String DEFAULT_SERVICE = "https://router.project-osrm.org/route/v1/driving/";

	protected String mServiceUrl = DEFAULT_SERVICE;

	public OSRMRoadManager(Context context) {
		mUserAgent = context.getPackageName();
	}

	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		Road[] roads = getRoads(waypoints, false);
		return roads[0];
	}

	@Override
	public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
		return getRoads(waypoints, true);
	}

	private Road[] getRoads(ArrayList<GeoPoint> waypoints, boolean alternatives) {
		// OSRM takes lon,lat pairs separated by ';'.
		StringBuilder url = new StringBuilder(mServiceUrl);
		for (int i = 0; i < waypoints.size(); i++) {
			GeoPoint p = waypoints.get(i);
			if (i > 0) {
				url.append(';');
			}
			url.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
		}
		url.append("?overview=full&geometries=polyline&alternatives=").append(alternatives);

		String json = requestString(url.toString());
		if (json == null) {
			return new Road[] { new Road() };
		}
		try {
			JSONObject response = new JSONObject(json);
			if (!"Ok".equals(response.optString("code"))) {
				return new Road[] { new Road() };
			}
			JSONArray routes = response.getJSONArray("routes");
			if (routes.length() == 0) {
				return new Road[] { new Road() };
			}
			Road[] roads = new Road[routes.length()];
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = routes.getJSONObject(i);
				Road road = new Road();
				road.mLength = route.getDouble("distance") / 1000.0; // m to km
				road.mDuration = route.getDouble("duration"); // s
				road.mRouteHigh = decodePolyline(route.getString("geometry"));
				road.mStatus = Road.STATUS_OK;
				roads[i] = road;
			}
			return roads;
		} catch (JSONException e) {
			return new Road[] { new Road() };
		}
	}
}

/*
 * Road provider that asks a routing web service for a route through the given waypoints and turns
 * its JSON reply into an osmdroid Road. getUrl converts each GeoPoint with
 * Coordinate.GeoPointToLKS and joins the truncated x and y values into two comma lists. getRoad
 * reads the reply, converts units, maps the returned points back to GeoPoints and marks failures
 * with mStatus -1.
 */
package eu.rallanor.route;

import android.util.Log;

import eu.midetec.maps.Coordinate;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.RouteJsonResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

public class JSRoadManager extends RoadManager {
	
	/**
	 * %1$s takes the x list and %2$s the y list built by getUrl.
	 */
	private static final String URL = "http://routing.example/kijs/server_scripts/route.php?kijs=APP_ID&x=%1$s&y=%2$s&format=json";
					

	private static final String TAG = "JSRouteManager";

	
	@Override
	public Road getRoad(ArrayList<GeoPoint> waypoints) {
		Road road = new Road();
		road.mStatus = 0;
		// With fewer than two waypoints no request is made, and an empty road with status 0 is
		// returned.
		if (waypoints.size()>1) {
			String url = getUrl(waypoints);
			
			try {
				RouteJsonResponse response = Json
						.reader(RouteJsonResponse.class).readValue(new URL(url));

				if (response != null) { // we have a response
					// e.g. time 12 and distance 2500 give 720 s and 2.5 km.
					road.mDuration = response.time * 60.0; // min to sec
					road.mLength = response.distance / 1000.0; // m to km

					
					if (response.info != null) {
						for (int i = 0, r = response.points.size(); i < r; i++) {
			                Coordinate point = response.points.get(i);
			                road.mRouteHigh.add(Coordinate.LKS2GeoPoint(point.x, point.y));
			            }
					} else {
						road.mStatus = -1;
					}

				} else {
					road.mStatus = -1;
				}
			} catch (IOException e) {
				Log.v(TAG, "Error", e);
				road.mStatus = -1;
			} 
		}

		return road;
	}

	@Override
	public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
		Road[] roads = new Road[1];
		roads[0] = getRoad(waypoints);
		return roads;
	}

	protected String getUrl(List<GeoPoint> waypoints) {
		
		StringBuilder roadX = new StringBuilder();
		StringBuilder roadY = new StringBuilder();
		
		Iterator<GeoPoint> iterator = waypoints.iterator();
		
		if (iterator.hasNext()) {
			
			GeoPoint geoPoint = iterator.next();
			Coordinate coordinate = Coordinate.GeoPointToLKS(geoPoint);
			
			// The int cast drops the fraction, e.g. 500123.7 becomes 500123, so two points yield
			// an x list like "500123,500200".
			roadX.append((int)coordinate.x);
			roadY.append((int)coordinate.y);
			
			while (iterator.hasNext()) {
				geoPoint = iterator.next();
				coordinate = Coordinate.GeoPointToLKS(geoPoint);
				
				roadX.append(",");
				roadX.append((int)coordinate.x);
				
				roadY.append(",");
				roadY.append((int)coordinate.y);
			}
		}
		
		return String.format(URL, roadX.toString(), roadY.toString());
	}

	
}

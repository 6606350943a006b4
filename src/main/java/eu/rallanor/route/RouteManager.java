/*
 * Shows a route and its stop markers on an osmdroid MapView, in two FolderOverlay layers it owns.
 * RouteBuilder hands stop markers to this manager and starts reverse geocoding for each. Its
 * route() runs UpdateLoadTask, which fetches a Road off the UI thread from the provider chosen by
 * mRouteProvider, then draws it and attaches it to the destination marker. Geocoder replies refill
 * marker titles later and rebuild the destination's length and time text. saveState and loadState
 * carry roads and stops across a Bundle, and close detaches everything, after which the manager is
 * unusable.
 */
package eu.rallanor.route;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.midetec.maps.Placemark;
import eu.midetec.maps.ReverseGeocoderCallback;
import eu.midetec.maps.ReverseGeocoderTask;
import eu.rallanor.R;
import eu.rallanor.route.StopOverlayItem.StopType;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;
import org.osmdroid.bonuspack.routing.GoogleRoadManager;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class RouteManager {

	private static final String TAG = RouteManager.class.getName();

	public static final int ROUTE_PROVIDER_OSRM = 0;
	public static final int ROUTE_PROVIDER_GOOGLE_FASTEST = 4;
	public static final int ROUTE_PROVIDER_JSBALTIJA = 5;

	private Context mContext;
	private MapView mMap;
	private MyLocationNewOverlay mMyLocation;

	private int mRouteProvider = ROUTE_PROVIDER_JSBALTIJA;

	/**
	 * Road here is osmdroid's, because the single-type import shadows this package's own Road
	 * class; each entry has a matching polyline in mOverlay.
	 */
	private final ArrayList<Road> mRoads = Lists.newArrayList();
	/**
	 * Markers of the current route in the order added, mirrored in mStopsOverlay; route() takes
	 * the last one as the destination.
	 */
	private final ArrayList<StopOverlayItem> mStops = Lists.newArrayList();

	private FolderOverlay mOverlay;
	private FolderOverlay mStopsOverlay;

	public RouteManager(Context context, MapView mapView,
			MyLocationNewOverlay myLocationOverlay) {
		mContext = context;
		mMap = mapView;
		mMyLocation = myLocationOverlay;

		initialize();
	}

	private void initialize() {
		mOverlay = new FolderOverlay();
		// Both folders are inserted at index 0, so they sit beneath overlays already on the map,
		// with the stops folder ending up first.
		mMap.getOverlayManager().add(0, mOverlay);
		mStopsOverlay = new FolderOverlay();
		mMap.getOverlayManager().add(0, mStopsOverlay);
	}

	public void close() {
		mMap.getOverlayManager().remove(mOverlay);
		mMap.getOverlayManager().remove(mStopsOverlay);

		// No redraw here, since the map reference is dropped right after.
		clear(false);

		mOverlay = null;
		mStopsOverlay = null;
		mContext = null;
		mMap = null;
	}

	public void clear() {
		clear(true);
	}

	private void clear(boolean invalidate) {
		mOverlay.getItems().clear();
		mRoads.clear();
		for (StopOverlayItem stop : mStops) {
			// Info windows are closed before the markers are dropped so none stays on screen.
			stop.closeInfoWindow();
		}
		mStops.clear();
		mStopsOverlay.getItems().clear();
		if (invalidate) {
			mMap.invalidate();
		}
	}

	public boolean isShowingRoute() {
		return mOverlay.getItems() != null && !mOverlay.getItems().isEmpty();
	}

	private void addRoad(Road road, StopOverlayItem marker) {
		// Runs from onPostExecute, possibly after close has nulled mContext; in that case the road
		// is discarded.
		if (mContext == null)
			return;

		mRoads.add(road);
		// Half-transparent blue line (alpha 0x80), width 10.
		Polyline roadPolyLine = RoadManager.buildRoadOverlay(road, 0x800000ff,
				10);
		mOverlay.add(roadPolyLine);

		// Linking the road to the destination marker lets setupDestination, and any later geocoder
		// reply, build its length and time text.
		marker.setRelatedObject(road);
		setupDestination(marker);

		mMap.invalidate();
	}

	private void setupDestination(StopOverlayItem marker) {
		Object relatedObject = marker.getRelatedObject();
		// The geocoder may answer before the road arrives; the marker then has no route text until
		// addRoad runs.
		if (relatedObject == null || !(relatedObject instanceof Road)) {
			return;
		}
		Road road = (Road) relatedObject;

		StringBuilder markerDescription = new StringBuilder();

		// Duration seconds become an instant after the epoch in UTC, so date fields read as
		// elapsed time: 5400 s is 01:30 on day 1, giving "1:30 hr"; 600 s gives "10 min"; 90000 s
		// is day 2 at 01:00, giving "1 d 1:00 hr".
		DateTime roadTime = DateTime.forInstant(
				(long) (road.mDuration * 1000), TimeZone.getTimeZone("UTC"));

		String format;
		if (roadTime.getDay() > 1) {
			// day of month starts at 1, so shift it to get the number of whole days
			roadTime = roadTime.minusDays(1);
			format = "D |d| h:mm |hr|";
		} else {
			if (roadTime.getHour() > 0)
				format = "h:mm |hr|";
			else
				format = "m |min|";
		}

		markerDescription.append("Length: " + road.mLength + "km, ").append(
				"Time: " + roadTime.format(format));

		marker.setSubDescription(markerDescription.toString());
		marker.showInfoWindow();
	}

	private void addStop(StopOverlayItem item) {
		mStops.add(item);
		mStopsOverlay.add(item);
	}

	public void routeTo(GeoPoint destination) {
		// The old route and markers are cleared even when there is no location fix, and in that
		// case nothing new is drawn.
		clear();
		GeoPoint startlocation = mMyLocation.getMyLocation();
		if (startlocation != null) {
			RouteBuilder routeBuilder = new RouteBuilder(mMap);
			routeBuilder.addStart(startlocation).addDestination(destination)
					.route();
		}
	}

	/**
	 * Fills a marker's title and snippet from the reverse-geocoded address; a failed lookup leaves
	 * the "Stop #n" or given title.
	 */
	private class ItemReverseGeocoderListener implements
			ReverseGeocoderCallback {
		private StopOverlayItem mItem;

		public ItemReverseGeocoderListener(StopOverlayItem item) {
			mItem = item;
		}

		@Override
		public void onFoundAddress(ReverseGeocoderTask task, Placemark address) {
			mItem.setTitle(address.getShortAddress());
			mItem.setSnippet(address.name);

			if (mItem.getStopType() == StopOverlayItem.StopType.DESTINATION) {
				// Re-applies the route length and time text and its info window for the
				// destination.
				setupDestination(mItem);
			}
			mItem.showInfoWindow();
		}

		@Override
		public void onFailedLookupAddress(ReverseGeocoderTask task) {
		}
	}

	private void startGeocoder(StopOverlayItem marker) {
		if (marker != null && marker.getPosition() != null) {
			// The locale for the lookup comes from a string resource, and one task runs per
			// marker.
			new ReverseGeocoderTask(
					marker.getPosition(),
					mContext.getText(R.string.locale).toString(),
					new ItemReverseGeocoderListener(marker)).execute();
		}
	}

	/**
	 * Collects waypoints in call order for routing while handing each marker to the enclosing
	 * manager; its mStops holds GeoPoints and shadows the manager's marker list.
	 */
	public class RouteBuilder {

		private final ArrayList<GeoPoint> mStops = new ArrayList<GeoPoint>();
		private final MapView mMapView;

		public RouteBuilder(MapView mapView) {
			mMapView = mapView;
		}

		public RouteBuilder addStart(String title, String snippet,
				GeoPoint stop) {
			mStops.add(stop);
			StopOverlayItem item = new StopOverlayItem(mMapView, title,
					snippet, stop, StopType.START);
			RouteManager.this.addStop(item);
			startGeocoder(item);
			mMapView.invalidate();
			return this;
		}

		public RouteBuilder addStart(GeoPoint stop) {
			mStops.add(stop);
			// The number is this builder's count including the new point, so a start added first
			// is "Stop #1".
			StopOverlayItem item = new StopOverlayItem(mMapView, "Stop #"
					+ mStops.size(), "", stop, StopType.START);
			RouteManager.this.addStop(item);
			startGeocoder(item);
			mMapView.invalidate();
			return this;
		}

		public RouteBuilder addStop(String title, String snippet, GeoPoint stop) {
			mStops.add(stop);
			StopOverlayItem item = new StopOverlayItem(mMapView, title,
					snippet, stop, StopType.INTERMEDIATE);
			RouteManager.this.addStop(item);
			startGeocoder(item);
			mMapView.invalidate();
			return this;
		}

		public RouteBuilder addStop(GeoPoint stop) {
			mStops.add(stop);
			StopOverlayItem marker = new StopOverlayItem(mMapView, "Stop #"
					+ mStops.size(), "", stop, StopType.INTERMEDIATE);
			RouteManager.this.addStop(marker);
			startGeocoder(marker);
			mMapView.invalidate();
			return this;
		}

		public RouteBuilder addDestination(String title, String snippet,
				GeoPoint stop) {
			mStops.add(stop);
			StopOverlayItem marker = new StopOverlayItem(mMapView, title,
					snippet, stop, StopType.DESTINATION);
			RouteManager.this.addStop(marker);
			startGeocoder(marker);
			mMapView.invalidate();
			return this;
		}

		public RouteBuilder addDestination(GeoPoint stop) {
			mStops.add(stop);
			StopOverlayItem marker = new StopOverlayItem(mMapView, "Destination",
					"", stop, StopType.DESTINATION);
			RouteManager.this.addStop(marker);
			startGeocoder(marker);
			mMapView.invalidate();
			return this;
		}

		public void route() {
			// The destination marker is the last one added to the manager, so addDestination must
			// be the final add; Iterables.getLast throws NoSuchElementException on an empty list.
			StopOverlayItem destination = Iterables.getLast(RouteManager.this.mStops);
			new UpdateLoadTask(destination).execute(this.mStops);
		}
	}

	private class UpdateLoadTask extends AsyncTask<Object, Void, Road> {
		private StopOverlayItem mDestination;

		public UpdateLoadTask(StopOverlayItem destination) {
			mDestination = destination;
		}

		/**
		 * Runs on a background thread; params[0] is the builder's GeoPoint list passed to execute.
		 */
		protected Road doInBackground(Object... params) {
			@SuppressWarnings("unchecked")
			ArrayList<GeoPoint> waypoints = (ArrayList<GeoPoint>) params[0];
			RoadManager rm;
			switch (mRouteProvider) {
			case ROUTE_PROVIDER_JSBALTIJA:
				rm = new JSRoadManager();
				break;
			case ROUTE_PROVIDER_OSRM:
				rm = new OSRMRoadManager(mContext);
				break;
			case ROUTE_PROVIDER_GOOGLE_FASTEST:
				rm = new GoogleRoadManager();
				break;
			default:
				rm = new JSRoadManager();
				break;
			}

			return rm.getRoad(waypoints);
		}

		protected void onPostExecute(Road road) {
			addRoad(road, mDestination);
		}
	}

	/**
	 * Keys carry the class name as a prefix so they don't clash with other Bundle entries; each
	 * stop goes under KEY_STOP#0, KEY_STOP#1 and so on.
	 */
	private static final String KEY_ROADS = RouteManager.class.getName()
			+ "_KEY_ROADS";
	private static final String KEY_STOP = RouteManager.class.getName()
			+ "_KEY_STOP";
	private static final String KEY_STOP_SIZE = RouteManager.class.getName()
			+ "_KEY_STOP_SIZE";

	public void saveState(Bundle bundle) {
		bundle.putParcelableArray(
				KEY_ROADS,
				mRoads.toArray(new Road[0]));

		int size = mStops.size();
		bundle.putInt(KEY_STOP_SIZE, size);

		for (int i = 0; i < size; i++) {
			StopOverlayItem stop = mStops.get(i);

			JSONObject object = new JSONObject();

			try {
				object.put("title", stop.getTitle());
				object.put("description", stop.getSnippet());
				// Coordinates are stored as integer microdegrees and the type as its ordinal, so
				// reordering StopType changes how saved stops restore.
				object.put("lat", stop.getPosition().getLatitudeE6());
				object.put("lon", stop.getPosition().getLongitudeE6());
				object.put("stop", stop.getStopType().ordinal());
				

			} catch (Exception e) {
				// A failed put is logged and the partly filled object is still saved.
				Log.e(TAG, "Error", e);
			}

			bundle.putString(KEY_STOP + "#" + i, object.toString());
		}
	}

	public void loadState(Bundle bundle) {

		// Entries are appended to the current lists, so this expects an empty manager, e.g. right
		// after construction.
		for (Parcelable road : bundle.getParcelableArray(KEY_ROADS)) {
			mRoads.add((Road) road);
		}
		for (Road road : mRoads) {
			// Restored lines use the library's default style, and restored markers get no
			// geocoding and no linked road.
			Polyline roadPolyLine = RoadManager.buildRoadOverlay(road);
			mOverlay.add(roadPolyLine);
		}

		int size = bundle.getInt(KEY_STOP_SIZE);
		for (int i = 0; i < size; i++) {
			try {
				JSONObject object = new JSONObject(bundle.getString(KEY_STOP
						+ "#" + i));
				String title = object.getString("title");
				String description = object.getString("description");
				int stopLat = object.getInt("lat");
				int stopLon = object.getInt("lon");
				int type = object.getInt("stop");

				StopOverlayItem stop = new StopOverlayItem(mMap, title,
						description, new GeoPoint(stopLat, stopLon), StopType.values()[type]);
				mStops.add(stop);
				mStopsOverlay.add(stop);
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}
		}

		mMap.invalidate();
	}
}

/*
 * Fetches and draws the recorded paths of Others over a chosen time span. showOthersRouteSelect
 * offers preset spans or a custom picker, and RouteClickListener turns the choice into a time
 * window. showOtherRoute then fetches RouteData in a HandledAsyncTask whose onSuccess hands it to
 * drawRoutes. drawRoutes replaces the previous drawing with one coloured polyline per route plus
 * arrow markers at the start, the end and every points-th location. The polylines and a nested
 * marker folder share one FolderOverlay. mRoutes and mPoints keep the last drawing so saveState
 * and loadState can redraw it.
 */
package eu.rallanor.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.data.MapParams;
import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;
import eu.rallanor.data.RouteData;
import eu.rallanor.dialogs.DateTimePickerDialogFragment;
import eu.rallanor.dialogs.DateTimePickerDialogFragment_;
import eu.rallanor.map.MapManager;
import eu.rallanor.utils.HandledAsyncTask;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.cyvevel.utils.DialogUtils;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class OtherRouteManager {

	private final static String KEY_ROUTES = OtherRouteManager.class.getName() + "_ROUTES";

	private final static String KEY_POINTS = OtherRouteManager.class.getName() + "_POINTS";

	/**
	 * A date4j pattern, not a SimpleDateFormat one, used for marker snippets when isGraz is set;
	 * OtherManager uses it too.
	 */
	public final static String GRAZ_MARKER_DATE_FORMAT = "YYYY-MM-DD";

	/**
	 * Route colours repeat in this order, so the sixth route is red again.
	 */
	private final static List<Integer> sRouteColors = ImmutableList.of(Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN);
	private final static float sRouteWidth = 9f;
	/**
	 * Spacing, in location indices, between arrow markers for the preset spans.
	 */
	private final static int sDefaultPoints = 50;

	private FragmentManager mFragmentManager;
	private MapView mMap;
	private Context mContext;
	private final MapPostDataLoader mDataLoader;
	private final MapManager mManager;
	private final UserManager mUserManager;
	private FolderOverlay mMarkerOverlay;
	/**
	 * Holds the polylines and, last in its list, the marker folder; a new one is made on each
	 * drawRoutes.
	 */
	private FolderOverlay mFolderOverlay;
	private final Drawable mArrow;
	private final String[] mRouteHistoryItems;

	/**
	 * Formats the request bounds; a time of 14:05 ends in "+14:05".
	 */
	private final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd+HH:mm");

	private final List<RouteData> mRoutes = Lists.newArrayList();
	/**
	 * Spacing of the current drawing, saved so a restore uses the same spacing.
	 */
	private int mPoints = sDefaultPoints;

	public OtherRouteManager(Context ctx, MapManager manager, FragmentManager fm) {
		mContext = ctx;
		mFragmentManager = fm;
		mMap = manager.getMap();
		mDataLoader = MapPostDataLoader_.getInstance_(mContext);
		mManager = manager;
		mUserManager = UserManager_.getInstance_(ctx);
		mArrow = mContext.getResources().getDrawable(R.drawable.arrow1);
		// The menu labels depend on isGraz; whichever set is shown, only the positions 0 to 3 act
		// in RouteClickListener.
		if (mUserManager.isGraz()) {
			mRouteHistoryItems = mContext.getResources().getStringArray(R.array.route_menu_graz);
		} else {
			mRouteHistoryItems = mContext.getResources().getStringArray(R.array.route_menu);
		}
	}

	public void close() {
		// clear runs first, while the overlays still exist, so any open info windows get closed.
		clear();
		mContext = null;
		mFragmentManager = null;
		mMap = null;

		mMarkerOverlay = null;
		mFolderOverlay = null;
	}

	/**
	 * Empties both folders and forgets them and the stored routes; a folder already added to the
	 * map stays in its overlay list, now empty.
	 */
	public void clear() {
		if (mMarkerOverlay != null) {
			// Every item is cast to Marker, so only markers may go into this folder.
			for (Overlay o : mMarkerOverlay.getItems()) {
				((Marker) o).closeInfoWindow();
			}
			mMarkerOverlay.getItems().clear();
		}
		mMarkerOverlay = null;
		if (mFolderOverlay != null) {
			mFolderOverlay.getItems().clear();
		}	
		mFolderOverlay = null;

		mRoutes.clear();
	}

	public void loadState(Bundle b) {
		// Needs a Bundle written by saveState; a missing key gives null and the loop throws.
		Parcelable[] routesParcelable = b.getParcelableArray(KEY_ROUTES);
		for (Parcelable p : routesParcelable) {
			mRoutes.add((RouteData) p);
		}
		mPoints = b.getInt(KEY_POINTS);
		// copy, since drawRoutes clears mRoutes before adding the given routes
		drawRoutes(Lists.newArrayList(mRoutes), mPoints, false);
	}

	public void saveState(Bundle b) {
		b.putParcelableArray(KEY_ROUTES, mRoutes.toArray(new RouteData[0]));
		b.putInt(KEY_POINTS, mPoints);
	}

	public void showOthersRouteSelect(final ArrayList<Other> others, boolean zoom) {
		new AlertDialog.Builder(mContext).setTitle(R.string.show_route)
				.setItems(mRouteHistoryItems, new RouteClickListener(others, zoom)).create().show();
	}

	private class RouteClickListener implements DialogInterface.OnClickListener {
		private final ArrayList<Other> m_others;
		private final boolean m_zoom;

		public RouteClickListener(ArrayList<Other> m_others,
				boolean zoom) {
			super();
			this.m_others = m_others;
			m_zoom = zoom;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Both calendars start at now and each preset only moves from back, so case 1 spans
			// the 12 hours before the tap.
			Calendar to = Calendar.getInstance();
			Calendar from = Calendar.getInstance();

			switch (which) {
			case 0:
				from.add(Calendar.HOUR, -1);
				showOtherRoute(m_others, from, to, sDefaultPoints,
						m_zoom);
				break;
			case 1:
				from.add(Calendar.HOUR, -12);
				showOtherRoute(m_others, from, to, sDefaultPoints,
						m_zoom);
				break;
			case 2:
				// last day
				from.add(Calendar.DATE, -1);
				showOtherRoute(m_others, from, to, sDefaultPoints,
						m_zoom);
				break;
			case 3:
				// Custom
				DateTimePickerDialogFragment picker = DateTimePickerDialogFragment_.builder().build();
				picker.setOnDateTimeSet(new DateTimePickerDialogFragment.OnDateTimeSet() {

					@Override
					public void dateTimeSet(Calendar start, Calendar end,
							int points) {
						showOtherRoute(m_others, start, end, points, m_zoom);
					}
				});
				// Needs mFragmentManager, which close() nulls.
				picker.show(mFragmentManager, "DateTimePicker");
				break;
			}

		}
	};

	void showOtherRoute(final List<Other> pOther, final Calendar pFrom, final Calendar pTo, final int pPoints,
			final boolean pZoom) {
		new HandledAsyncTask<Void, Void, List<RouteData>>() {

			@Override
			protected List<RouteData> doTask(Void... p) throws Exception {
				User user = mUserManager.getLoggedInUser();
				// The bounds are sent as strings in mDateFormatter's pattern, together with the
				// user's name and plain password.
				List<RouteData> results = MapParams.getOthersRoutes(mDataLoader, pOther,
						mDateFormatter.format(new Date(pFrom.getTimeInMillis())),
						mDateFormatter.format(new Date(pTo.getTimeInMillis())), pPoints,
						user.getUsername(), user.getPlainPassword());

				// A null result becomes an empty list, so onSuccess always gets a list; drawing an
				// empty list still wipes the previous routes.
				if (results != null && !results.isEmpty()) {
					return results;
				} else {
					return Lists.newArrayList();
				}

			}

			@Override
			protected void onSuccess(List<RouteData> result) {
				if (mMap == null) {
					return;
				}
				drawRoutes(result, pPoints, pZoom);
			}

			@Override
			protected void onFailure(Exception e) {
				// After close() the context is null and the error is dropped.
				if (mContext == null) {
					return;
				}
				DialogUtils.showErrorDialog(mContext, e.getMessage());
			}
		}.execute();

	}

	void drawRoutes(final List<RouteData> routes, final int points, boolean zoom) {
		// clear first replaces any earlier drawing; the given list is then kept in mRoutes.
		clear();
		mRoutes.addAll(routes);
		mPoints = points;
		mFolderOverlay = new FolderOverlay(mContext);
		mMarkerOverlay = new FolderOverlay(mContext);
		List<Marker> markers = Lists.newArrayList();
		boolean isGraz = mUserManager.isGraz();
		for (RouteData rd : routes) {
			// create markers
			int n = rd.getLocations().size();
			// Arrows go at every points-th index and stop before the last, so i + 1 exists for the
			// bearing. With points 50 and 120 locations they sit at 50 and 100, and index 119 gets
			// the end marker below.
			for (int i = points; i < n - 1; i += points) {
				OtherLocation l = rd.getLocations().get(i);

				Marker nodeMarker = createMarker(rd, l, isGraz);

				rotateMarker(nodeMarker, l, rd.getLocations().get(i + 1));

				markers.add(nodeMarker);
			}

			// Any non-empty route gets start and end markers; with one location both sit at index
			// 0 and stay unrotated.
			if (!rd.getLocations().isEmpty()) {
				OtherLocation l = rd.getLocations().get(0);

				Marker startMarker = createMarker(rd, l, isGraz);

				if(rd.getLocations().size() > 1) {
					rotateMarker(startMarker, l, rd.getLocations().get(1));
				}
				markers.add(startMarker);

				l = rd.getLocations().get(rd.getLocations().size() - 1);
				Marker endMarker = createMarker(rd, l, isGraz);

				if(rd.getLocations().size() > 1) {
					// The end arrow follows the final segment, from the second-to-last location to
					// the last.
					rotateMarker(endMarker, rd.getLocations().get(rd.getLocations().size() - 2), l);
				}
				markers.add(endMarker);
			}
		}

		mMarkerOverlay.getItems().addAll(markers);
		mFolderOverlay.getItems().add(0, mMarkerOverlay);

		// Draw lines

		int i = 0;
		for (RouteData p : routes) {
			Road road = buildRoad(p);
			// Route k in the list gets sRouteColors[k % 5].
			Polyline roadPolyLine = RoadManager.buildRoadOverlay(road, sRouteColors.get(i++ % sRouteColors.size()),
					sRouteWidth);
			// Each polyline is inserted at index 0, ahead of the earlier ones, so the marker
			// folder ends up last in the list.
			mFolderOverlay.getItems().add(0, roadPolyLine);
		}

		addFolderOverlayIfNecessary();

		if (zoom) {

			// Zooms to the marker positions only, not to every location; with no routes the
			// iterable is empty.
			mManager.zoomTo(Iterables.transform(markers, new Function<Marker, GeoPoint>() {

				@Override
				public GeoPoint apply(Marker marker) {
					return marker.getPosition();
				}
			}));
		}

		// mMap is null after close(); an async result that comes back later is dropped in onSuccess.
		mMap.invalidate();
	}

	private void rotateMarker(Marker m, OtherLocation from, OtherLocation to) {
		// Turns the arrow to the bearing from one location to the next.
		m.setRotation((float)from.toGeoPoint().bearingTo(to.toGeoPoint()));
	}

	private Marker createMarker(RouteData rd, OtherLocation l, boolean isGraz) {
		// Uses mMap, so it must not run after close().
		Marker nodeMarker = new Marker(mMap);
		nodeMarker.setIcon(mArrow);

		nodeMarker.setPosition(l.toGeoPoint());

		nodeMarker.setTitle(rd.getOther().caption);

		nodeMarker.setSnippet((isGraz ? new DateTime(l.date).format(GRAZ_MARKER_DATE_FORMAT) : l.date) + "\n" + l.speed + " km/h");

		nodeMarker.setPanToView(true);

		// The related object is the location, whereas OtherManager stores the Other.
		nodeMarker.setRelatedObject(l);
		return nodeMarker;
	}

	void addFolderOverlayIfNecessary() {
		// Adds the folder only if it is missing, so it is never registered twice.
		if (!mMap.getOverlayManager().contains(mFolderOverlay)) {
			mMap.getOverlayManager().add(mFolderOverlay);
		}
	}

	/**
	 * Builds a Road from the recorded points without any routing request, so the polyline follows
	 * the locations as recorded; the status is set to OK.
	 */
	Road buildRoad(RouteData rd) {
		Road road = new org.osmdroid.bonuspack.routing.Road();
		for (OtherLocation l : rd.getLocations()) {
			road.mRouteHigh.add(l.toGeoPoint());
		}
		road.mStatus = org.osmdroid.bonuspack.routing.Road.STATUS_OK;
		return road;
	}

}

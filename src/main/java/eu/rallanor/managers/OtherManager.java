/*
 * Shows other tracked objects as markers on the map and keeps their visibility state across saves.
 * showOthers starts a LoadOthersAsyncTask. Its result is cleared and then drawn by drawOthers into
 * one FolderOverlay, and mOthers maps each Other to its Marker. A marker's info window has a
 * button that opens an option dialog. From there the user can route to the Other, create an
 * object, see its history through the owned OtherRouteManager, hide the marker or clear the route.
 * Every change of the showing flag goes to the StateChangedListeners, and close() must come last
 * because it nulls the map, context and collaborators the other methods use.
 */
package eu.rallanor.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.data.MapParams;
import eu.rallanor.data.Other;
import eu.rallanor.data.OtherLocation;
import eu.rallanor.map.MapManager;
import eu.rallanor.route.RouteManager;
import eu.rallanor.utils.HandledAsyncTask;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.utils.Utils;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class OtherManager {
	private final static String TAG = "OtherManager";

	/**
	 * Keys start with the class name so they don't clash with other entries, including the ones
	 * OtherRouteManager writes into the same Bundle.
	 */
	private final static String KEY_OTHERS = OtherManager.class.getName() + "_OTHERS";
	private final static String KEY_INFO_WINDOWS = OtherManager.class.getName() + "_INFO_WINDOWS";
	private final static String KEY_SHOWING = OtherManager.class.getName() + "_SHOWING";

	/**
	 * Maps each shown Other to its marker; lookups and hide() rely on Other's equals and hashCode.
	 */
	private final Map<Other, Marker> mOthers = Maps.newHashMap();

	/**
	 * True from showOthers until hideOthers, even while loading or when no marker could be drawn.
	 */
	private boolean mShowingOthers = false;
	private UserManager mUserManager;
	private MapView mMap;
	private Context mContext;
	private MapPostDataLoader mLoader;

	private final Drawable mUserIcon;
	/**
	 * Labels of the marker option dialog; their order must match the cases in m_clickListener.
	 */
	private final String[] mOptions;

	private RouteManager mRouteManager;
	private OtherRouteManager mOtherRouteManager;
	private FolderOverlay mFolderOverlay;

	public interface ShowOthersCallback {
		void othersLoaded(List<Other> others);
	}

	public OtherManager(Context ctx, MapManager manager, RouteManager routeManager, FragmentManager fm) {
		mContext = ctx;
		mMap = manager.getMap();
		mLoader = MapPostDataLoader_.getInstance_(mContext);
		mUserManager = UserManager_.getInstance_(ctx);
		mOtherRouteManager = new OtherRouteManager(mContext, manager, fm);
		mUserIcon = mContext.getResources().getDrawable(R.drawable.user_icon);
		mOptions = mContext.getResources().getStringArray(R.array.others_options_list);
		mRouteManager = routeManager;
		mFolderOverlay = new FolderOverlay(mContext);
	}

	public void close() {
		// clear runs before the fields are nulled, because it needs mMap and mFolderOverlay to
		// take the overlay off the map.
		clear();
		m_listeners.clear();
		mOtherRouteManager.close();
		mOtherRouteManager = null;
		mMap = null;
		mContext = null;
		mLoader = null;
		mRouteManager = null;
		mFolderOverlay = null;
	}

	/**
	 * Closes every info window before dropping the markers, then empties the folder, clears the
	 * history lines and detaches the folder from the map; the null checks let it run after
	 * close().
	 */
	public void clear() {
		for (Marker o : mOthers.values())
			o.closeInfoWindow();
		if (mFolderOverlay != null) {
			mFolderOverlay.getItems().clear();
		}
		mOthers.clear();

		if (mOtherRouteManager != null) {
			mOtherRouteManager.clear();
		}
		if (mMap != null) {
			mMap.getOverlayManager().remove(mFolderOverlay);
			mMap.invalidate();
		}

	}

	public void loadState(Bundle b) {
		// Needs a Bundle written by saveState: a missing key gives null here and the loop throws,
		// and the two arrays are matched by index.
		Parcelable[] othersParcelable = b.getParcelableArray(KEY_OTHERS);
		List<Other> others = Lists.newArrayList();
		for (Parcelable p : othersParcelable) {
			others.add((Other) p);
		}

		boolean[] infoWindows = b.getBooleanArray(KEY_INFO_WINDOWS);
		mShowingOthers = b.getBoolean(KEY_SHOWING);

		// Markers are redrawn with the saved info-window flags, not all open as after a fresh
		// load.
		drawOthers(others, infoWindows);
		mOtherRouteManager.loadState(b);
		// Listeners get the restored flag, so UI bound to them matches the restored map.
		notifyStateChangedListener(mShowingOthers);
	}

	public void saveState(Bundle b) {
		// The map's key order fixes one index for both arrays, so infoWindows[i] belongs to
		// others[i].
		Other[] others = mOthers.keySet().toArray(new Other[0]);
		boolean[] infoWindows = new boolean[others.length];
		for (int i = 0; i < others.length; i++) {
			infoWindows[i] = mOthers.get(others[i]).isInfoWindowShown();
		}

		b.putParcelableArray(KEY_OTHERS, others);
		b.putBooleanArray(KEY_INFO_WINDOWS, infoWindows);

		b.putBoolean(KEY_SHOWING, mShowingOthers);
		mOtherRouteManager.saveState(b);
	}

	public void showOthers(List<Other> others, ShowOthersCallback callback) {
		// The flag and the listeners change at once, before the task has returned any location.
		mShowingOthers = true;
		new LoadOthersAsyncTask(others, callback).execute();
		notifyStateChangedListener(mShowingOthers);
	}

	public void showOthers(ShowOthersCallback callback) {
		// Passes a null list straight through the task to MapParams.getOthersLocations.
		showOthers(null, callback);
	}

	public void hideOthers() {
		// Clears markers and route lines, then reports false to the listeners.
		clear();
		mShowingOthers = false;
		notifyStateChangedListener(mShowingOthers);
	}

	public boolean isShowing() {
		return mShowingOthers;
	}

	void drawOthers(List<Other> others) {
		// An empty result shows the no_route_data message and draws nothing; otherwise every info
		// window starts open.
		if (others.isEmpty()) {
			new AlertDialog.Builder(mContext).setMessage(R.string.no_route_data)
					.setPositiveButton(android.R.string.ok, null).create().show();
		} else {
			boolean[] infoWindows = new boolean[others.size()];
			for (int i = 0; i < infoWindows.length; i++) {
				infoWindows[i] = true;
			}
			drawOthers(others, infoWindows);
		}
	}

	void drawOthers(List<Other> others, boolean[] infoWindows) {

		// Throws IllegalStateException when flags and list differ in length, e.g. three Others
		// with two saved flags.
		Preconditions.checkState(others.size() == infoWindows.length);
		MapView map = mMap;

		// After close() mMap is null and nothing is drawn.
		if (map != null) {

			User loggedInUser = mUserManager.getLoggedInUser();
			boolean isGraz = mUserManager.isGraz();

			int n = others.size();
			for (int i = 0; i < n; i++) {
				Other o = others.get(i);

				// if graz and this object is not owned by user do not show the
				// marker
				if (!isGraz || o.caption.equals(loggedInUser.getEmail()) ) {

					Marker marker = new Marker(map);
					OtherLocation l = o.getLastKnownLocation();
					// lat and lon are strings; a non-numeric one throws NumberFormatException out
					// of drawOthers.
					marker.setPosition(new GeoPoint(Double.parseDouble(l.lat), Double.parseDouble(l.lon)));
					marker.setTitle(o.caption);
					marker.setIcon(mUserIcon);
					// Anchor 0.5, 1.0 puts the icon's bottom centre on the location.
					marker.setAnchor(0.5f, 1.0f);
					// The snippet reads date then speed, e.g. "<date> : 42 km/h"; when isGraz is
					// set, the date is reformatted with the date4j YYYY-MM-DD pattern.
					marker.setSnippet((isGraz ? new DateTime(l.date).format(OtherRouteManager.GRAZ_MARKER_DATE_FORMAT) : l.date)
							+ " : " + l.speed + " km/h");
					marker.setDraggable(false);
					marker.setPanToView(true);
					marker.setInfoWindow(new OtherInfoWindow(map));
					if (infoWindows[i]) {
						marker.showInfoWindow();
					}
					// The option dialog reads back the Other stored here.
					marker.setRelatedObject(o);

					mOthers.put(o, marker);

				}

			}

			// Adds every value of mOthers, so callers clear() first, as onSuccess does, to add
			// each marker once.
			mFolderOverlay.getItems().addAll(mOthers.values());
			map.getOverlayManager().add(mFolderOverlay);
			map.invalidate();
		}
	}

	private final View.OnClickListener m_clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is the marker stored by OtherInfoWindow.onOpen.
			Marker marker = (Marker) v.getTag();
			final Other other = (Other) marker.getRelatedObject();
			new AlertDialog.Builder(mContext).setTitle("Select option")
					.setItems(mOptions, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is the position in mOptions; an index outside 0–4 does
							// nothing.
							switch(which) {
							case 0:
								routeTo(other);
								break;
							case 1:
								createObject(other);
								break;
							case 2:
								showHistory(other);
								break;
							case 3:
								hide(other);
								break;
							case 4:
								// Clears the main route, not this manager's history lines.
								mRouteManager.clear();
								break;
							}
						}
					}).create().show();
		}
	};

	private class OtherInfoWindow extends MarkerInfoWindow {
		public OtherInfoWindow(MapView mapView) {
			super(R.layout.bonuspack_bubble, mapView);
		}

		/**
		 * arg0 is the marker being opened; it becomes the button's tag so m_clickListener can
		 * reach its Other.
		 */
		public void onOpen(Object arg0) {
			super.onOpen(arg0);
			Button btnMoreInfo = (Button) mView.findViewById(R.id.bubble_moreinfo);
			btnMoreInfo.setVisibility(View.VISIBLE);
			btnMoreInfo.setOnClickListener(m_clickListener);
			btnMoreInfo.setTag(arg0);
		}

		public void onClose() {
		}
	}

	private void hide(Other o) {
		// The marker is fetched before removal so its info window can be closed and it can leave
		// the folder.
		Marker m = mOthers.get(o);
		m.closeInfoWindow();
		mFolderOverlay.getItems().remove(m);
		mOthers.remove(o);
		// Hiding the last marker switches the whole layer off through hideOthers, which also
		// notifies the listeners.
		if (mOthers.isEmpty()) {
			hideOthers();
		}
		mMap.invalidate();
	}

	private void routeTo(Other other) {
		GeoPoint p = other.getLastKnownLocation().toGeoPoint();
		mRouteManager.routeTo(p);
	}

	private void createObject(Other other) {
		GeoPoint p = other.getLastKnownLocation().toGeoPoint();
		Utils.createObjectAt(mContext, p);
	}

	private void showHistory(Other other) {
		mOtherRouteManager.showOthersRouteSelect(Lists.newArrayList(other), true);
	}

	private class LoadOthersAsyncTask extends HandledAsyncTask<Void, Void, List<Other>> {
		/**
		 * Shadows the outer mOthers; holds the requested Others, or null when showOthers was
		 * called without a list.
		 */
		private final List<Other> mOthers;
		private final ShowOthersCallback mCallback;

		public LoadOthersAsyncTask(List<Other> others, ShowOthersCallback callback) {
			mCallback = callback;
			mOthers = others;
		}

		@Override
		protected List<Other> doTask(Void... arg0) throws Exception {
			// The logged-in user's name and plain password are sent as credentials with the
			// location request.
			User user = mUserManager.getLoggedInUser();
			return MapParams.getOthersLocations(mLoader, mOthers, user.getUsername(), user.getPlainPassword());
		}

		@Override
		protected void onSuccess(List<Other> results) {
			// A result that arrives after close() is dropped, since mMap is then null.
			if (mMap == null) {
				return;
			}
			// Clearing first stops the markers of the previous load from being added to the folder
			// again.
			clear();
			drawOthers(results);
			if (mCallback != null) {
				mCallback.othersLoaded(results);
			}
		}

	}

	public OtherRouteManager getOtherRouteManager() {
		return mOtherRouteManager;
	}

	private final List<StateChangedListener> m_listeners = Lists.newArrayList();

	public interface StateChangedListener {
		void othersVisible(boolean othersVisible);
	}

	public void addStateChangedListener(StateChangedListener listener) {
		m_listeners.add(listener);
	}

	public void removeStateChangedListener(StateChangedListener listener) {
		m_listeners.remove(listener);
	}

	/**
	 * Calls the listeners in the order they were added; close() empties the list.
	 */
	protected void notifyStateChangedListener(boolean othersVisible) {
		for (StateChangedListener listener : m_listeners) {
			listener.othersVisible(othersVisible);
		}
	}

}

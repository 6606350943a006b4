/*
 * Shows task objects on the map using the GeoJSON overlay, always without clustering, so markers
 * go to the plain folder. Plain objects and non-point targets are styled from their GeoJSON
 * properties by overwriting the shared style before each add. Point targets become numbered
 * TargetMarkers whose clicks reach weakly held listeners. Line routes get a styled polyline plus
 * rotated direction arrows, and clear() recycles the cached arrow bitmaps before removing the
 * overlays that use them.
 */
package eu.rallanor.map.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import eu.midetec.maps.NumberedIconsManager;
import eu.rallanor.R;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.geojson.GeoJsonObject;
import org.geojson.LineString;
import org.geojson.Point;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class TaskObjectOverlay extends GeoJsonOverlay2 {

	public interface TaskObjectClickListener {
		void onObjectClick(TaskObject target);
	}

	/**
	 * Backed by a WeakHashMap, so a listener with no other strong reference can drop out of the
	 * set and stop receiving clicks.
	 */
	private final Set<TaskObjectClickListener> mListeners = Collections
			.newSetFromMap(new WeakHashMap<TaskObjectClickListener, Boolean>());

	private final RouteArrowGenerator mRouteArrowGenerator = new RouteArrowGenerator();

	public TaskObjectOverlay(MapView map) {
		super(map, null);
	}

	@Override
	protected MarkerClusterer buildClusterer(Context context) {
		return null;
	}

	/**
	 * Null objects and those whose type is in IGNORED_OBJECT_TYPES are skipped by every public add
	 * method.
	 */
	private boolean objectIsValid(TaskObject targetObject) {
		return targetObject != null
				&& !TaskObject.IGNORED_OBJECT_TYPES
						.contains(targetObject.type);
	}

	public void add(TaskObject obj) {
		if (objectIsValid(obj)) {
			GeoJsonObject geoobj = obj.getGeoJSON();
			addObject(geoobj);
		}
	}

	/**
	 * The style is shared state and these values persist, so later adds that skip this method,
	 * such as a non-line route, use whatever was set last.
	 */
	private void addObject(GeoJsonObject geoobj) {
		mStyle.mLineStyle.mColor = getColor(geoobj);
		mStyle.mLineStyle.mWidth = getLineWidth(geoobj);
		mStyle.mPolyStyle.mColor = getFillColor(geoobj);
		add(geoobj);
	}

	/**
	 * FILL_COLOR is hex without the leading '#' and FILL_OPACITY a fraction; e.g. "00FF00" with
	 * 0.25 gives green at alpha (int)(255*0.25)=63. Without either property the fill is opaque
	 * red.
	 */
	private int getFillColor(GeoJsonObject geoobj) {
		int color = Color.RED;
		int alpha = 0xff;
		if (geoobj != null) {
			Object property = geoobj.getProperty("FILL_COLOR");
			if (property != null) {
				color = Color.parseColor("#" + property.toString());
			}
			property = geoobj.getProperty("FILL_OPACITY");
			if (property != null) {
				float f = Float.parseFloat(property.toString());
				alpha = (int) (0xff * f);
			}
		}

		return Color.argb(alpha, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * Point geometries become TargetMarkers added via addMarker; any other geometry is styled and
	 * drawn like a plain object.
	 */
	public void addTarget(TaskObject obj) {
		if (objectIsValid(obj)) {
			GeoJsonObject geoJSON = obj.GeoJSON;
			if (geoJSON instanceof Point) {
				Marker targetMarker = new TargetMarker(mMap, obj);
				addMarker(targetMarker);
			} else {
				addObject(geoJSON);
			}
		}
	}

	public void addRoute(TaskObject obj) {
		if (objectIsValid(obj)) {
			GeoJsonObject geoJSON = obj.getGeoJSON();
			if (geoJSON instanceof LineString) {
				drawRoute((LineString) geoJSON);
			} else {
				add(geoJSON);
			}
		}
	}

	@Override
	public void clear() {
		// Runs before super.clear, which then removes the arrow markers that hold those bitmaps.
		mRouteArrowGenerator.clear();
		super.clear();
	}

	/**
	 * addLine appends the polyline at the end; it is taken out and restyled, and once the arrow
	 * folder sits at index 0 it is reinserted at index 0, ending ahead of the arrows and all other
	 * items.
	 */
	private void drawRoute(LineString route) {
		Polyline line = addLine(route.getCoordinates());
		getItems().remove(line);

		int color = getColor(route);
		line.setColor(color);
		line.setWidth(getLineWidth(route));
		drawArrows(route, color);
		getItems().add(0, line);
	}

	private int getColor(GeoJsonObject geoobj) {
		int color = Color.RED;
		try {
			// A missing property yields the string "#null", which parseColor rejects, so the
			// colour stays red, as it does for any other bad value.
			color = Color.parseColor("#" + geoobj.getProperty("LINE_COLOR"));
		} catch (Exception ignored) {
		}
		// Missing or unparseable LINE_OPACITY leaves alpha 0xff, giving a fully opaque line.
		int alpha = 0xff;
		try {
			// e.g. LINE_OPACITY "0.5" gives (int)(127.5) = 127.
			alpha = (int) (Float.parseFloat(geoobj.getProperty(
					"LINE_OPACITY").toString()) * 0xff);
		} catch (Exception ignored) {
		}
		return Color.argb(alpha, Color.red(color), Color.green(color),
				Color.blue(color));
	}

	private int getLineWidth(GeoJsonObject geoobj) {
		// The default width of 10 applies when LINE_WIDTH is missing or not an integer string.
		int width = 10;
		try {
			width = Integer.parseInt(geoobj.getProperty("LINE_WIDTH")
					.toString());
		} catch (Exception ignored) {
		}
		return width;
	}

	private void drawArrows(LineString route, int color) {
		// The LinkedHashSet drops repeated points while keeping route order, so a route that
		// revisits a point loses the later visit.
		Set<GeoPoint> uniquePoints = Sets.newLinkedHashSet(Iterables.transform(
				route.getCoordinates(), Utils.TO_POINT));
		ArrayList<GeoPoint> routePoints = Lists.newArrayList(uniquePoints);
		final Drawable arrow = getArrow(color);

		getItems().add(0, generateArrowMarkers(routePoints, arrow));
	}

	private FolderOverlay generateArrowMarkers(List<GeoPoint> routePoints,
			final Drawable arrow) {

		FolderOverlay folder = new FolderOverlay();
		int size = routePoints.size() - 1;
		// One arrow at every fifth point, each pointing from its point to the next; 12 points give
		// arrows at 0, 5 and 10. Since k stays below size, k+1 is always a valid index, and fewer
		// than two points give no arrows.
		for (int k = 0; k < size; k += 5) {
			GeoPoint startPoint = routePoints.get(k);
			GeoPoint nextPoint = routePoints.get(k + 1);

			double bearing = startPoint.bearingTo(nextPoint);
			Marker marker = new Marker(mMap);
			marker.setPosition(startPoint);
			marker.setRotation((float) bearing);
			marker.setIcon(arrow);
			marker.setInfoWindow(null);
			marker.setFlat(true);
			folder.add(marker);
		}
		return folder;
	}

	/**
	 * Each call wraps the cached bitmap in a new drawable, and all arrows of one route share that
	 * drawable.
	 */
	private Drawable getArrow(int color) {
		final Drawable arrow = new BitmapDrawable(mMap.getContext()
				.getResources(), mRouteArrowGenerator.getArrow(shiftColor(color)));
		return arrow;
	}

	/**
	 * Masks the red channel with 0xbb so the arrow colour differs from its line; e.g. red 0xff
	 * becomes 0xbb while alpha, green and blue stay.
	 */
	private int shiftColor(int color) {
		return Color.argb(Color.alpha(color), Color.red(color) & 0xbb, Color.green(color), Color.blue(color));
	}

	public void addTaskObjectClickListener(TaskObjectClickListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Draws its own numbered bitmap in place of the standard Marker icon, while the icon and
	 * anchor set in the constructor still get bounds in setIconBounds.
	 */
	private class TargetMarker extends Marker {
		private TaskObject mTarget;
		private final NumberedIconsManager mIconManager;
		private Bitmap mCustomIcon = null;

		public TargetMarker(MapView mapView, TaskObject target) {
			super(mapView);
			mTarget = target;
			setAnchor(0.5f, 0.5f);
			setPosition(Utils.toPoint(((Point) target.getGeoJSON())
					.getCoordinates()));
			setRelatedObject(mTarget);
			setIcon(mapView.getContext().getResources()
					.getDrawable(R.drawable.circle_green));
			setOnMarkerClickListener(mOnMarkerClickListener);
			setInfoWindow(null);

			mIconManager = NumberedIconsManager.getInstance(mapView
					.getContext());

			// Loads the optional CUSTOM_ICON bitmap once; an empty or missing key leaves no custom
			// icon.
			setCustomIcon();
		}

		private void setCustomIcon() {
			String imageKey = getCustomIcon();

			if (!Strings.isNullOrEmpty(imageKey)) {
				mCustomIcon = Utils.getBitmap(mMap.getContext(), imageKey);
			}
		}

		/**
		 * Re-reads the position from the GeoJSON on every draw, centres the numbered bitmap on the
		 * projected point, and puts the custom icon above it, horizontally centred with its bottom
		 * on the top edge of the numbered bitmap.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow) {
				return;
			}

			setIconBounds();

			Point geo = (Point) mTarget.getGeoJSON();

			GeoPoint geoPoint = Utils.toPoint(geo.getCoordinates());

			setPosition(geoPoint);

			final android.graphics.Point p = new android.graphics.Point();
			mapView.getProjection().toPixels(geoPoint, p);

			// The inner colour follows the outer overlay's LINE_COLOR and LINE_OPACITY rules.
			Bitmap target = mIconManager.getBitmap(getNumber(),
					Collections.singleton(getColor(geo)), getOuterColor(),
					false);

			float left = p.x - target.getWidth() / 2F;
			float top = p.y - target.getHeight() / 2F;
			canvas.drawBitmap(target, left, top, null);

			if (mCustomIcon != null) {
				left = p.x - mCustomIcon.getWidth() / 2F;
				top = top - mCustomIcon.getHeight();
				canvas.drawBitmap(mCustomIcon, left, top, null);
			}
		}

		/**
		 * With anchor (0.5, 0.5) a 40x40 icon gets bounds (-20,-20,20,20), centred on the origin.
		 */
		private void setIconBounds() {
			int width = mIcon.getIntrinsicWidth();
			int height = mIcon.getIntrinsicHeight();
			Rect rect = new Rect(0, 0, width, height);
			rect.offset(-(int) (mAnchorU * width), -(int) (mAnchorV * height));
			mIcon.setBounds(rect);
		}

		private Integer getNumber() {
			return (Integer) mTarget.getGeoJSON().getProperty("NUMBER");
		}

		private String getCustomIcon() {
			return (String) mTarget.GeoJSON.getProperty("CUSTOM_ICON");
		}

		/**
		 * Yellow unless the target's location is precise, in which case OUTER_COLOR is tried.
		 */
		public Integer getOuterColor() {
			int color = Color.YELLOW;
			if (locationPrecised()) {
				try {
					color = Color.parseColor("#"
							+ mTarget.getGeoJSON().getProperty("OUTER_COLOR"));
				} catch (NumberFormatException ignored) {
				}
			}
			return color;
		}

		private boolean locationPrecised() {
			return mTarget.locationPrecised();
		}

	}

	/**
	 * Passes the marker's related TaskObject to every listener and returns true to consume the
	 * click.
	 */
	private final Marker.OnMarkerClickListener mOnMarkerClickListener = new Marker.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(Marker marker, MapView mapView) {
			TaskObject object = (TaskObject) marker.getRelatedObject();
			notifyTaskObjectClicked(object);
			return true;
		}
	};

	private void notifyTaskObjectClicked(TaskObject object) {
		for (TaskObjectClickListener listener : mListeners) {
			listener.onObjectClick(object);
		}
	}

}

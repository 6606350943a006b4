/*
 * Shows a set of map objects on an osmdroid map as one folder overlay, and turns taps and drags on
 * them into object events. Point objects become markers inside a clusterer, and some of them can
 * be dragged. Line and polygon objects become Polyline and Polygon children. Every created overlay
 * is recorded in mOverlayMap against its object. A confirmed tap is offered to every child, whose
 * handlers add hits to the shared mClickedObjects set, and the collected set is then passed once
 * to each listener. A finished drag writes the marker's position back into its object and saves
 * it.
 */
package eu.rallanor.objects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.R;
import eu.rallanor.objects.data.ComplexMapObject;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.tileprovider.MapObjectManager;
import eu.rallanor.utils.Utils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;

public class MapObjectOverlay extends FolderOverlay {

	/**
	 * Created lazily by processPointObjects and set back to null by clear, so point objects added
	 * after a clear get a fresh clusterer.
	 */
	private MapObjectClusterer mClusterer;
	private final List<MapObject> mObjects = Lists.newArrayList();
	/**
	 * Reverse lookup from each marker, polyline or polygon to the object it draws; the tap,
	 * cluster and drag handlers all find their object through it, so an overlay missing here
	 * yields null.
	 */
	private final Map<Overlay, MapObject> mOverlayMap = Maps.newHashMap();
	private final Context mContext;
	private final DisplayMetrics mMetrics = new DisplayMetrics();
	private final Function<MapObject, Integer> mColorFunction;
	private final List<MapObjectManager.MapObjectClickListener> mListeners;
	private final MapObjectDataSource mDataSource;

	/**
	 * Lets an object's GeoPoint list be handed to Polyline and Polygon as a transformed view; the
	 * cast holds because geoPoints is declared as a list of GeoPoint.
	 */
	private static final Function<IGeoPoint, GeoPoint>GEO_POINT = new Function<IGeoPoint, GeoPoint>()
	{
		@Override
		public GeoPoint apply(final IGeoPoint input) {
			return (GeoPoint)input;
		}
	};

	/**
	 * Collects the objects hit by one tap: it is cleared at the start of onSingleTapConfirmed and
	 * filled by the child handlers during it, and because it is a set, an object reported twice is
	 * notified once.
	 */
	private final Set<MapObject> mClickedObjects = Sets.newHashSet();
	/**
	 * Adds the object behind each marker of a clicked cluster to the hit set; markers not found in
	 * mOverlayMap are skipped.
	 */
	private final MapObjectClusterer.OnClusterClickListener mClusterClickListener = new MapObjectClusterer.OnClusterClickListener() {

		@Override
		public void clusterClicked(final StaticCluster cluster) {
			final List<MapObject> objects = Lists.newArrayList();
			for (int i = 0, size = cluster.getSize(); i < size; i++) {
				final Marker marker = cluster.getItem(i);
				final MapObject object = mOverlayMap.get(marker);
				if (object != null) {
					objects.add(object);
				}
			}
			if (!objects.isEmpty()) {
				mClickedObjects.addAll(objects);
			}
		}
	};

	/**
	 * Records the marker's object as hit and returns true so the marker reports the tap as
	 * handled.
	 */
	private final Marker.OnMarkerClickListener mClickListener = new Marker.OnMarkerClickListener() {

		@Override
		public boolean onMarkerClick(final Marker marker, final MapView mapView) {
			final MapObject object = mOverlayMap.get(marker);
			mClickedObjects.add(object);
			return true;
		}
	};

	private final Marker.OnMarkerDragListener mDragListener = new Marker.OnMarkerDragListener() {

		@Override
		public void onMarkerDrag(final Marker marker) {
		}

		@Override
		public void onMarkerDragEnd(final Marker marker) {
			// Only markers built by buildMarker are found here; the drop position is written to
			// the object and persisted through the data source.
			final MapObject object = mOverlayMap.get(marker);
			if (object != null) {
				object.setPoint(marker.getPosition());
				mDataSource.save(object);
			}
		}

		@Override
		public void onMarkerDragStart(final Marker marker) {
		}
	};

	public MapObjectOverlay(final Context context,
			final Iterable<MapObject> objects,
			final List<MapObjectManager.MapObjectClickListener> listeners,
			final Function<MapObject, Integer> colorFunction, final MapView mapView) {
		super(context);
		mContext = context;
		mDataSource = MapObjectDataSource_.getInstance_(mContext);
		// Null entries are dropped from the stored list; the overlay builders below skip them as
		// well, since a null fails their type filters.
		Iterables.addAll(mObjects, Iterables.filter(objects, Predicates.notNull()));
		if (listeners == null) {
			mListeners = Lists.newArrayList();
		} else {
			mListeners = listeners;
		}
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(mMetrics);
		mColorFunction = colorFunction;
		// Points go to the clusterer and complex objects become their own children; the map is
		// then invalidated so the new overlays are drawn.
		processPointObjects(objects, mapView);
		processComplexObjects(objects);
		mapView.invalidate();
	}

	private void processPointObjects(final Iterable<MapObject> objects,
			final MapView mapView) {
		// Setup runs once per clusterer: a centred white-point icon, clustering enabled, the
		// cluster click listener attached, and the clusterer added as a child of this folder.
		if (null == mClusterer) {
			mClusterer = new MapObjectClusterer(mContext, mColorFunction);
			final Bitmap clusterIcon = BitmapFactory.decodeResource(
					mapView.getResources(), R.drawable.white_point);
			mClusterer.setIcon(clusterIcon);
			mClusterer.setEnabled(true);
			mClusterer.mAnchorU = .5f;
			mClusterer.mAnchorV = .5f;
			mClusterer.addOnClickListener(mClusterClickListener);
			add(mClusterer);
		}
		for (final PointMapObject object : Iterables.filter(objects,
				PointMapObject.class)) {
			mClusterer.add(buildMarker(object, mapView));
		}
	}

	private Marker buildMarker(final PointMapObject object, final MapView mapView) {
		final Marker marker = new MapObjectMarker(mapView, object, mColorFunction);
		// Anchored at the horizontal centre and bottom edge, so the icon's lower tip sits on the
		// object's position.
		marker.setAnchor(.5f, 1f);
		marker.setOnMarkerClickListener(mClickListener);
		// Dragging is enabled only for editable objects whose group source is not
		// post-service-tasks; all others keep a fixed marker.
		if (object.isEditable() && !"post-service-tasks".equals(object.getGroup().source)) {
			marker.setOnMarkerDragListener(mDragListener);
			marker.setDraggable(true);
		}
		marker.setPosition(object.geoPoint);
		mOverlayMap.put(marker, object);
		return marker;
	}

	/**
	 * Anything that is not a ComplexMapObject goes through processPointObjects, whose class filter
	 * builds a marker only for a PointMapObject.
	 */
	public void addObject(final MapObject object, final MapView mapView) {
		mObjects.add(object);
		if (object instanceof ComplexMapObject) {
			processComplexObjects(Collections.singleton(object));
		} else {
			processPointObjects(Collections.singleton(object), mapView);
		}
        mapView.invalidate();
	}

	void processComplexObjects(Iterable<MapObject> objects) {
		for (MapObject mapObject : Iterables.filter(objects, Predicates
				.instanceOf(ComplexMapObject.class))) {
			ComplexMapObject object = (ComplexMapObject) mapObject;
			OverlayWithIW overlay = null;
			if (object.geoPoints != null && !object.geoPoints.isEmpty()) {
				// Only LINE_TYPE and POLYGON_TYPE are drawn; any other type, or an object with no
				// points, gets no overlay and is not recorded in mOverlayMap.
				if (object.type == MapObject.LINE_TYPE) {
					Polyline mapPolyline = new Polyline(mContext){
						@Override
						public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
							// A tap counts as a hit when its map position falls inside the
							// bounding box of the line's points, not only on the line itself.
							BoundingBox bb = Utils
									.getBoundingBox(this.getPoints());
							if (bb.contains(mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()))){
								final MapObject object = mOverlayMap.get(this);
																mClickedObjects.add(object);
								return true;
							}
							return false;
						}};

					// Opacity is scaled to alpha, while the RGB channels come from the line color:
					// 0.5 gives (int) 127.5 = 127, and the default 1 gives 255.
					mapPolyline.setColor(Color.argb((int)(object.getLineOpacity() * 255),
							Color.red(object.getLineColor()), Color.green(object.getLineColor()),
							Color.blue(object.getLineColor())));
					mapPolyline.setWidth(object.getLineWidth());
					mapPolyline.setPoints(Lists.transform(object.geoPoints, GEO_POINT));
					overlay = mapPolyline;
				} else if (object.type == MapObject.POLYGON_TYPE) {
					Polygon mapPolygon = new Polygon(){
						@Override
						public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
							// Uses the polygon's own contains check on the tap event as the hit
							// test.
							if (contains(event)){
								final MapObject object = mOverlayMap.get(this);
																mClickedObjects.add(object);
								return true;
							}
							return false;
						}};
					final int lineColor = object.getLineColor();
					final int fillColor = object.getFillColor();
					// Fill and stroke take separate opacities but use the same alpha scaling as
					// lines.
					mapPolygon.setFillColor(Color.argb((int)(object.getFillOpacity() * 255),
							Color.red(fillColor), Color.green(fillColor),
							Color.blue(fillColor)));
					mapPolygon.setStrokeColor(Color.argb((int)(object.getLineOpacity() * 255),
							Color.red(lineColor), Color.green(lineColor),
							Color.blue(lineColor)));
					mapPolygon.setStrokeWidth(object.getLineWidth());
					mapPolygon.setPoints(Lists.transform(object.geoPoints, GEO_POINT));
					overlay = mapPolygon;
				}
			}

			if (null != overlay) {
				mOverlayMap.put(overlay, object);
				add(overlay);
			}
		}
	}

	@Override
	public boolean onSingleTapConfirmed(final MotionEvent event,
			final MapView mapView) {
		mClickedObjects.clear();
		// Every child sees the tap, topmost first, and their return values are ignored, so
		// overlapping objects can all be hit by one tap.
		for (final Overlay overlay : mOverlayManager.overlaysReversed()) {
			overlay.onSingleTapConfirmed(event, mapView);
		}
		if (!mClickedObjects.isEmpty()) {
			notifyMapObjectClicked(mClickedObjects.toArray(new MapObject[0]));
		}
		// The tap is consumed only when at least one object was hit, which leaves taps on empty
		// space to other map overlays.
		return !mClickedObjects.isEmpty();
	}

	/**
	 * Listeners are called in list order with the same array; the list is the one passed to the
	 * constructor, so later changes the caller makes to it show here.
	 */
	protected void notifyMapObjectClicked(final MapObject... objects) {
		final int size = mListeners.size();
		for (int i = 0; i < size; i++) {
			mListeners.get(i).onClick(objects);
		}
	}

	/**
	 * Removes every recorded overlay from this folder, empties both collections and detaches the
	 * clusterer; processPointObjects builds a new clusterer for the next point.
	 */
	public void clear() {
		final Iterator<Overlay> iterator = mOverlayMap.keySet().iterator();
		while (iterator.hasNext()) {
			final Overlay overlay = iterator.next();
			remove(overlay);
		}
		mOverlayMap.clear();
		mObjects.clear();
		if (null != mClusterer) {
			mClusterer.removeOnClickListener(mClusterClickListener);
			remove(mClusterer);
			mClusterer = null;
		}
	}

	/**
	 * Returns the live backing list, so changes made by callers change what the overlay holds.
	 */
	public List<MapObject> getObjects() {
		return mObjects;
	}

	/**
	 * Refreshes the clusterer and each MapObjectMarker without rebuilding them.
	 */
	public void invalidate() {
		if (null != mClusterer) {
			mClusterer.invalidate();
		}
		for (final Overlay overlay: mOverlayMap.keySet()) {
			if (overlay instanceof MapObjectMarker) {
				((MapObjectMarker)overlay).invalidate();
			}
		}
	}
}

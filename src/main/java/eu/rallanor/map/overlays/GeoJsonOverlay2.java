/*
 * Renders GeoJSON geometries as osmdroid overlays grouped in one folder. Points become markers,
 * lines become polylines, and polygons become filled polygons with holes; the Multi variants are
 * split into their parts. Each shape takes its colours and widths from the shared mStyle at the
 * moment it is created. Markers go either into the clusterer from buildClusterer or, when that
 * hook returns null, into a plain folder that is inserted into this overlay's items on first use.
 */
package eu.rallanor.map.overlays;

import android.content.Context;
import android.graphics.Color;

import com.google.common.collect.Lists;

import eu.rallanor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.geojson.GeoJsonObject;
import org.geojson.LineString;
import org.geojson.LngLatAlt;
import org.geojson.MultiLineString;
import org.geojson.MultiPoint;
import org.geojson.MultiPolygon;
import org.geojson.Point;
import org.geojson.Polygon;
import org.osmdroid.bonuspack.clustering.MarkerClusterer;
import org.osmdroid.bonuspack.clustering.RadiusMarkerClusterer;
import org.osmdroid.bonuspack.kml.ColorStyle;
import org.osmdroid.bonuspack.kml.IconStyle;
import org.osmdroid.bonuspack.kml.LineStyle;
import org.osmdroid.bonuspack.kml.Style;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class GeoJsonOverlay2 extends FolderOverlay {

	protected final MapView mMap;
	protected final Style mStyle;
	protected final MarkerClusterer mClusterer;
	protected FolderOverlay mFakeClusterer;

	public GeoJsonOverlay2(MapView map, final Style style) {
		mMap = map;
		// Without a given style, lines default to red at width 5, polygon fill to blue and icons
		// to yellow.
		if (style == null) {
			mStyle = new Style();
			mStyle.mLineStyle = new LineStyle(Color.RED, 5.0f);
			mStyle.mPolyStyle = new ColorStyle();
			mStyle.mPolyStyle.mColor = Color.BLUE;
			mStyle.mIconStyle = new IconStyle();
			mStyle.mIconStyle.mColor = Color.YELLOW;
		} else {
			mStyle = style;
		}

		mClusterer = buildClusterer(map.getContext());

		// A null clusterer only creates the plain folder here; mFakeClusterer joins the item list
		// later in addMarker, so an overlay that never gets a point holds no empty folder.
		if (mClusterer == null) {
			mFakeClusterer = new FolderOverlay();
		} else {
			add(mClusterer);
		}
	}

	/**
	 * Subclass hook called from the constructor, before any subclass field initialisers have run;
	 * returning null switches marker handling to the plain folder.
	 */
	protected MarkerClusterer buildClusterer(Context context) {
		return new RadiusMarkerClusterer(context);
	}

	/**
	 * Redraws once after the whole batch; the single-object add below does not invalidate.
	 */
	public void add(GeoJsonObject... geoJsonObjects) {
		for (GeoJsonObject geoJsonObject : geoJsonObjects) {
			add(geoJsonObject);
		}
		invalidate();
	}

	/**
	 * Any other GeoJsonObject subtype falls through every branch and is ignored without error.
	 */
	protected void add(GeoJsonObject geoJson) {
		if (geoJson instanceof Point) {
			addPoint(((Point) geoJson).getCoordinates());
		} else if (geoJson instanceof LineString) {
			addLine(((LineString) geoJson).getCoordinates());
		} else if (geoJson instanceof MultiPoint) {
			for (LngLatAlt lngLatAlt : ((MultiPoint) geoJson).getCoordinates()) {
				addPoint(lngLatAlt);
			}
		} else if (geoJson instanceof MultiLineString) {
			for (List<LngLatAlt> lngLatAlt : ((MultiLineString) geoJson)
					.getCoordinates()) {
				addLine(lngLatAlt);
			}
		} else if (geoJson instanceof Polygon) {
			addPolygon(((Polygon) geoJson).getCoordinates());
		} else if (geoJson instanceof MultiPolygon) {
			for (List<List<LngLatAlt>> lngLatAlt : ((MultiPolygon) geoJson)
					.getCoordinates()) {
				addPolygon(lngLatAlt);
			}
		}
	}

	protected Marker addPoint(LngLatAlt geometry) {
		Marker marker = new Marker(mMap);
		marker.setPosition(Utils.toPoint(geometry));
		// Anchor (0.5, 1) puts the bottom centre of the icon on the coordinate.
		marker.setAnchor(0.5f, 1f);
		addMarker(marker);
		return marker;
	}

	protected void addMarker(Marker m) {
		if (mClusterer == null) {
			List<Overlay> items = getItems();
			// clear() removes every item including this folder, so membership is checked each time
			// and the folder is re-appended at the end of the list when missing.
			if (!items.contains(mFakeClusterer)) {
				items.add(items.size(), mFakeClusterer);
			}
			mFakeClusterer.add(m);
		} else {
			mClusterer.add(m);
		}
	}

	protected Polyline addLine(List<LngLatAlt> geometry) {
		Polyline polyline = new Polyline(mMap.getContext());
		polyline.setColor(mStyle.mLineStyle.mColor);
		polyline.setWidth(mStyle.mLineStyle.mWidth);
		List<GeoPoint> points = new ArrayList<GeoPoint>(geometry.size());
		for (LngLatAlt lngLat : geometry) {
			points.add(Utils.toPoint(lngLat));
		}
		polyline.setPoints(points);
		add(polyline);
		return polyline;
	}

	protected org.osmdroid.views.overlay.Polygon addPolygon(
			List<List<LngLatAlt>> geometry) {
		org.osmdroid.views.overlay.Polygon polygon = new org.osmdroid.views.overlay.Polygon();
		polygon.setFillColor(mStyle.mPolyStyle.mColor);
		polygon.setStrokeColor(mStyle.mLineStyle.mColor);
		polygon.setStrokeWidth(mStyle.mLineStyle.mWidth);

		// The first ring is the outer boundary and each later ring a hole; e.g. three rings give
		// one outline and two holes. An empty ring list still adds a polygon with no points set.
		if (geometry.size() > 0) {
			// Lists.transform returns a lazy view, so coordinates are converted to GeoPoint
			// whenever the view is read.
			polygon.setPoints(Lists.transform(geometry.get(0), Utils.TO_POINT));
			List<List<GeoPoint>> holes = Lists.newArrayList();
			int size = geometry.size();
			for (int i = 1; i < size; ++i) {
				holes.add(Lists.transform(geometry.get(i), Utils.TO_POINT));
			}
			polygon.setHoles(holes);
		}
		add(polygon);
		return polygon;
	}

	/**
	 * Empties the marker container first, then removes every direct item, then re-adds the real
	 * clusterer so later markers still have a home; the plain folder is re-added on demand by
	 * addMarker.
	 */
	public void clear() {
		if (mClusterer != null) {
			mClusterer.getItems().clear();
			mClusterer.invalidate();
		} else {
			List<Overlay> items = mFakeClusterer.getItems();
			if (items != null) {
				items.clear();
			}
		}

		// Iterates a copy because remove changes the item list during the loop.
		List<Overlay> allItems = new ArrayList<Overlay>(getItems());
		for (Overlay o : allItems) {
			remove(o);
		}
		if (mClusterer != null) {
			add(mClusterer);
		}
		invalidate();
	}

	/**
	 * Skips the map redraw while this overlay is not registered with the map's overlay manager.
	 */
	public void invalidate() {
		if (mMap.getOverlayManager().contains(this)) {
			mMap.invalidate();
		}
	}
}

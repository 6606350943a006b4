/*
 * Stand-in for osmbonuspack's MarkerClusterer: only the members this app calls. An overlay that
 * groups its markers by their distance on screen at the current zoom level and draws one marker
 * per group: the marker itself for a group of one, a cluster marker (icon with the count) for
 * larger groups. Subclasses decide how markers are grouped.
 */
package org.osmdroid.bonuspack.clustering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

public abstract class MarkerClusterer extends Overlay {

	/** Zoom level meaning "not grouped yet": the next draw groups the markers again. */
	private static final int FORCE_CLUSTERING = -1;

	private final ArrayList<Marker> mItems = new ArrayList<Marker>();
	protected ArrayList<StaticCluster> mClusters = new ArrayList<StaticCluster>();
	protected Bitmap mClusterIcon;
	private int mClusteredZoom = FORCE_CLUSTERING;

	/** Anchor of the cluster icon on the cluster position (0.5, 0.5 centres it). */
	public float mAnchorU = 0.5f, mAnchorV = 0.5f;
	/** Where the count is written inside the cluster icon, as fractions of its size. */
	public float mTextAnchorU = 0.5f, mTextAnchorV = 0.5f;
	protected Paint mTextPaint;

	public MarkerClusterer() {
		super();
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(15.0f);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Groups the markers for the map's current projection.
	 */
	protected abstract ArrayList<StaticCluster> clusterer(MapView mapView);

	public void add(Marker marker) {
		mItems.add(marker);
	}

	/**
	 * The live list: markers added to or removed from it are grouped on the next invalidate.
	 */
	public ArrayList<Marker> getItems() {
		return mItems;
	}

	public void setIcon(Bitmap icon) {
		mClusterIcon = icon;
	}

	/**
	 * Makes the next draw group the markers again.
	 */
	public void invalidate() {
		mClusteredZoom = FORCE_CLUSTERING;
	}

	/**
	 * Builds the marker shown for a group of several markers: the cluster icon with the number of
	 * markers written on it, placed at the cluster position.
	 */
	public Marker buildClusterMarker(StaticCluster cluster, MapView mapView) {
		Marker marker = new Marker(mapView);
		marker.setPosition(cluster.getPosition());
		marker.setInfoWindow(null);
		marker.setAnchor(mAnchorU, mAnchorV);

		Bitmap icon;
		if (mClusterIcon != null) {
			icon = mClusterIcon.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			// No icon was set: a plain filled circle.
			int size = (int) (mTextPaint.getTextSize() * 2.5f);
			icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
			circle.setColor(Color.argb(200, 0, 90, 200));
			new Canvas(icon).drawCircle(size / 2f, size / 2f, size / 2f, circle);
		}
		Canvas canvas = new Canvas(icon);
		int textHeight = (int) (mTextPaint.descent() + mTextPaint.ascent());
		canvas.drawText(String.valueOf(cluster.getSize()), mTextAnchorU * icon.getWidth(),
				mTextAnchorV * icon.getHeight() - textHeight / 2, mTextPaint);
		marker.setIcon(new BitmapDrawable(mapView.getContext().getResources(), icon));
		return marker;
	}

	/**
	 * Gives every cluster the marker to draw for it: the only member of a group of one (so its
	 * own listeners and dragging keep working), otherwise a cluster marker.
	 */
	public void renderer(ArrayList<StaticCluster> clusters, Canvas canvas, MapView mapView) {
		for (StaticCluster cluster : clusters) {
			if (cluster.getSize() == 1) {
				cluster.setMarker(cluster.getItem(0));
			} else {
				cluster.setMarker(buildClusterMarker(cluster, mapView));
			}
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		int zoom = mapView.getZoomLevel();
		if (zoom != mClusteredZoom) {
			mClusters = clusterer(mapView);
			renderer(mClusters, canvas, mapView);
			mClusteredZoom = zoom;
		}
		for (StaticCluster cluster : mClusters) {
			Marker marker = cluster.getMarker();
			if (marker != null) {
				marker.draw(canvas, mapView, false);
			}
		}
	}

	// Touches go to the drawn markers, topmost (last drawn) first.

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		for (int i = mClusters.size() - 1; i >= 0; i--) {
			Marker marker = mClusters.get(i).getMarker();
			if (marker != null && marker.onSingleTapConfirmed(event, mapView)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onLongPress(MotionEvent event, MapView mapView) {
		for (int i = mClusters.size() - 1; i >= 0; i--) {
			Marker marker = mClusters.get(i).getMarker();
			if (marker != null && marker.onLongPress(event, mapView)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		for (int i = mClusters.size() - 1; i >= 0; i--) {
			Marker marker = mClusters.get(i).getMarker();
			if (marker != null && marker.onTouchEvent(event, mapView)) {
				return true;
			}
		}
		return false;
	}
}

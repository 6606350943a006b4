/*
 * Shows one point object as a pin whose icon is an SVG with white replaced by the object's color,
 * or blue when there is no color function. The icon is rebuilt lazily in draw, either after
 * invalidate or when the object's status changes and a color function exists. The constructor
 * calls invalidate, so the first draw builds the icon. The object is also stored as the marker's
 * related object, which the clusterer casts to MapObject when collecting colors.
 */
package eu.rallanor.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

import eu.rallanor.R;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.utils.Utils;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class MapObjectMarker extends Marker {

	private MapView mMapView;
	private final PointMapObject mObject;
	private final Function<MapObject, Integer> mColorFunction;

	private String mCachedStatus = null;
	private boolean mInvalidate = false;
	
	public MapObjectMarker(MapView mapView, PointMapObject object, 
			Function<MapObject, Integer> colorFunction) {
		super(mapView);
		
		mMapView = mapView;
		mObject = object;
		mRelatedObject = object;

		if (object.hasStatus()) {
			mCachedStatus = object.getStatus();
		}
		
		mColorFunction = colorFunction;

		invalidate();
	}

	void setIcon() {
		if (mColorFunction != null) {
			setMarkerIcon(mColorFunction.apply(mObject));
		} else {
			setMarkerIcon(Color.BLUE);
		}
	}

	private void setMarkerIcon(int color) {
		// The pin is 30 by 48 dp, converted to pixels for the current display.
		Bitmap bitmap = Bitmap.createBitmap(
				Utils.convertDpToPixel(30, mMapView.getContext()),
				Utils.convertDpToPixel(48, mMapView.getContext()),
				Bitmap.Config.ARGB_8888);
		
		final SVG svg = new SVGBuilder()
				.readFromResource(mMapView.getResources(), R.raw.marker_svg)
				.setColorSwap(Color.WHITE, color)
				.build();
		
		Canvas canvas = new Canvas(bitmap);

		canvas.drawPicture(svg.getPicture(), canvas.getClipBounds());
		
		setIcon(new BitmapDrawable(mMapView.getResources(), bitmap));
	}
	
	@Override
	public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
		if (mInvalidate) {
			mInvalidate = false;
			setIcon();
		} else if (mObject.hasStatus() && !Objects.equal(mCachedStatus, mObject.getStatus()) && mColorFunction != null) {
			// Remember the status the icon was rendered for
			mCachedStatus = mObject.getStatus();
			setIcon();
		}
		
		super.draw(pCanvas, pMapView, pShadow);
	}

	public PointMapObject getObject() {
		return mObject;
	}

	public void invalidate() {
		mInvalidate  = true;
	}
	
}

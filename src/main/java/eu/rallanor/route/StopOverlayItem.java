/*
 * Map marker for one route stop that records its role and picks its flag icon from it: green for
 * START, red for DESTINATION, blue otherwise.
 */
package eu.rallanor.route;

import eu.rallanor.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class StopOverlayItem extends Marker {

	public enum StopType {
		START, INTERMEDIATE, DESTINATION
	}

	private StopType mStopType;
	

	public StopOverlayItem(MapView mapView, String aTitle, String aDescription, GeoPoint aGeoPoint, StopType stopType) {
		super(mapView);

		// Must be set before getMarkerResource runs below, since its switch reads this field.
		mStopType = stopType;

		setTitle(aTitle);
		setSnippet(aDescription);
		setPosition(aGeoPoint);
		setIcon(mapView.getResources().getDrawable(getMarkerResource()));
		// Anchor as fractions of the icon size: the point one third across and five sixths down is
		// placed on the position.
		setAnchor(0.3333f, 0.8333f);
	}
	
	private int getMarkerResource() {
		int markerRes = R.drawable.flag_blue;
		
		switch (mStopType) {
		case START:
			markerRes = R.drawable.flag_green;
			break;
		case DESTINATION:
			markerRes = R.drawable.flag_red;
			break;
		default:
			break;
		}
		
		return markerRes;
	}
	
	public StopType getStopType() {
		return mStopType;
	}
}

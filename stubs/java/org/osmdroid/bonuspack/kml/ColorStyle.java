/*
 * Stand-in for osmbonuspack's KML ColorStyle: only the members this app calls. The colour
 * (ARGB) an overlay built from a KML/GeoJSON feature is drawn with.
 */
package org.osmdroid.bonuspack.kml;

public class ColorStyle {

	public int mColor;

	public ColorStyle() {
		mColor = 0xff000000;
	}

	public ColorStyle(int color) {
		mColor = color;
	}
}

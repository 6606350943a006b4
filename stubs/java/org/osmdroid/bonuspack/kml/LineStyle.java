/*
 * Stand-in for osmbonuspack's KML LineStyle: only the members this app calls. Colour and width
 * (pixels) of lines and polygon outlines.
 */
package org.osmdroid.bonuspack.kml;

public class LineStyle extends ColorStyle {

	public float mWidth;

	public LineStyle(int color, float width) {
		super(color);
		mWidth = width;
	}
}

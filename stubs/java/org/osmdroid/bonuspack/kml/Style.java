/*
 * Stand-in for osmbonuspack's KML Style: only the members this app calls. The line, polygon
 * fill and icon styles of a feature; a style left null is not set.
 */
package org.osmdroid.bonuspack.kml;

public class Style {

	public LineStyle mLineStyle;
	public ColorStyle mPolyStyle;
	public IconStyle mIconStyle;

	public Style() {
	}
}

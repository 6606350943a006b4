/*
 * Stand-in for osmbonuspack's KML IconStyle: only the members this app calls. The colour of the
 * icons of point features.
 */
package org.osmdroid.bonuspack.kml;

public class IconStyle extends ColorStyle {

	public IconStyle() {
		super(0xffffffff);
	}
}

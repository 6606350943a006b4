/*
 * Plain holder for a named map point's coordinates, text and icon.
 */
package eu.rallanor.route;

public class Point {
	double mLatitude;
	double mLongitude;
	String mName;
	String mDescription;
	String mIconUrl;
}

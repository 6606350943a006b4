/*
 * Map annotation for one stop on a route, whose constructor sets title and coordinate through the
 * inherited setters.
 */
package eu.midetec.android.route;

import eu.midetec.maps.Coordinate;
import eu.midetec.maps.SimpleAnnotation;

/**
 * This class holds the route stop data.
 */
public class RouteStop extends SimpleAnnotation {
	private static final long serialVersionUID = -174684338313695633L;

	/**
	 * Saved and restored as the current_location column of stored route stops.
	 */
	public boolean userLocation;
	public double distance;
	public int time;

	public RouteStop(String title, Coordinate coordinate) {
		super();
		setTitle(title);
		setCoordinate(coordinate);
	}
}

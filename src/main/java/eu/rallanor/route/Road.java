/*
 * Mutable route record whose mRoute and mPoints start as empty arrays, not null.
 */
package eu.rallanor.route;

public class Road {
	public String mName, mDescription;
	public double[][] mRoute = new double[0][0];
	public Point[] mPoints = new Point[0];
	public int mWidth, mColor;
}

/*
 * Serializable read-only view of a map marker: texts, grid position, heading and speed.
 */
package eu.midetec.maps;

import java.io.Serializable;

public interface Annotation extends Serializable
{
	public String getTitle();

	public String getSubtitle();

	public Coordinate getCoordinate();

	public float getDirection();

	public double getSpeed();
}

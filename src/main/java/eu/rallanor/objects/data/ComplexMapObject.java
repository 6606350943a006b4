/*
 * Represents a map object drawn from a list of points, a line unless its type is changed, with
 * points read from the JSON lat_lon field through a custom deserializer. Its single-point
 * accessors act on the first point, and its bounding box is computed from the points on first
 * request and then cached. Java serialization stores the points by hand after the default fields.
 */
package eu.rallanor.objects.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.Lists;

import eu.rallanor.json.deserializers.GeoPointListDeserializer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class ComplexMapObject extends MapObject implements Serializable {

	private static final long serialVersionUID = -1262927241194426118L;

	private BoundingBox m_boundingBox;

	@JsonProperty("lat_lon")
	@JsonDeserialize(using = GeoPointListDeserializer.class)
	public List<GeoPoint> geoPoints;

	public ComplexMapObject() {
		super();
		this.type = LINE_TYPE;
	}

	public ComplexMapObject(final String name, final String imgUrl,
			final String id, final int groupID, final List<GeoPoint> points) {
		super(name, imgUrl, id, groupID);
		geoPoints = points;
		this.type = LINE_TYPE;
	}

	@Override
	public GeoPoint getPoint() {
		// An empty or missing list gives null.
		if (geoPoints != null && !geoPoints.isEmpty()) {
			return geoPoints.get(0);
		}
		return null;
	}

	private void writeObject(final ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		// The format is a point count followed by a latitude and a longitude per point; readObject
		// must read in exactly this order.
		final int size = geoPoints.size();
		oos.writeInt(size);
		for (int i = 0; i < size; i++) {
			oos.writeDouble(geoPoints.get(i).getLatitude());
			oos.writeDouble(geoPoints.get(i).getLongitude());
		}
	}

	private void readObject(final ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		ois.defaultReadObject();
		geoPoints = new ArrayList<GeoPoint>();
		int size = ois.readInt();
		for (int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the first double read becomes the
			// latitude, matching writeObject.
			geoPoints.add(new GeoPoint(ois.readDouble(), ois.readDouble()));
		}
	}

	@Override
	public void setPoint(final GeoPoint point) {
		// Replaces only the first point, and does nothing when there are no points.
		if (geoPoints != null && !geoPoints.isEmpty()) {
			geoPoints.set(0, point);
		}
	}

	@Override
	public BoundingBox getBoundingBox() {
		if (null == m_boundingBox) {
			if (geoPoints != null) {
				// The box is built from a copy of the list; with no list at all, a box with every
				// edge at zero is cached instead.
				m_boundingBox = BoundingBox.fromGeoPoints(Lists
						.newArrayList(geoPoints));
			} else {
				m_boundingBox = new BoundingBox(0d, 0d, 0d, 0d);
			}
		}
		return m_boundingBox;
	}

}

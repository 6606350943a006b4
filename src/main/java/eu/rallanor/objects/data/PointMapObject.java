/*
 * Map object located at a single point, built from JSON by a factory that reads the raw property
 * map instead of field annotations. The factory fills the shared fields and builds the point from
 * lat and lon. It then applies the injected group before merging style settings, so object styles
 * override group styles. The point is stored by hand during Java serialization, and the bounding
 * box is a zero-size box at that point.
 */
package eu.rallanor.objects.data;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.rallanor.data.ObjectGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PointMapObject extends MapObject implements Serializable {

	private static final long serialVersionUID = -8167394238342863135L;

	@JsonIgnore
	public GeoPoint geoPoint;


	@JsonCreator
	public static PointMapObject factory(@JacksonInject ObjectGroup group, Map<String, Object> map) {
		PointMapObject result = new PointMapObject();
		
		Object obj = map.get("object_name");
		// A missing name or image id becomes an empty string, and missing Attributes become a new
		// empty map.
		result.name = (obj == null)? "": obj.toString();
		
		result.id = map.get("object_id").toString();

		// group_id is parsed from its text form, so both numbers and numeric strings are accepted;
		// a missing id gives null.
		result.groupID = (map.get("group_id") == null) ? null: Integer.valueOf(map.get("group_id").toString());
		obj = map.get("pic_upload_id");
		result.imgUrl = (obj == null)? "": obj.toString();
		obj = map.get("Attributes");
		result.extraFields = (obj == null)? new HashMap<String, String>(): (Map<String, String>) obj;
		
		obj = map.get("lat");
		// Coordinates go through their text form, so a JSON number 48.2 and a string "48.2" both
		// yield 48.2; a missing coordinate becomes 0.
		String lat = (obj == null)? "0": obj.toString();
		
		obj = map.get("lon");
		String lon = (obj == null)? "0": obj.toString();
		
		result.geoPoint = new GeoPoint(
				Double.valueOf(lat),
				Double.valueOf(lon));
	

		// setGroup runs first so its styles seed the map; setStyleSettings then merges the group's
		// and this object's styles, with the object's values winning on shared keys.
		result.setGroup(group);
		result.setStyleSettings((Map<String, Object>) map.get("style_settings"));
		return result;
	}

	@Override
	public GeoPoint getPoint() {
		return geoPoint;
	}

	@Override
	public void setPoint(GeoPoint point) {
		this.geoPoint = point;
	}
	
	 private void writeObject(ObjectOutputStream oos)
		        throws IOException {
	     oos.defaultWriteObject();
	     // Latitude is written before longitude, the order readObject reads them back.
	     oos.writeDouble(geoPoint.getLatitude());
	     oos.writeDouble(geoPoint.getLongitude());
	 }

	 private void readObject(ObjectInputStream ois)
	     throws IOException, ClassNotFoundException {
	     ois.defaultReadObject();
	    geoPoint = new GeoPoint(ois.readDouble(), ois.readDouble());
	 }
	 

	@JsonIgnore
	@Override
	public BoundingBox getBoundingBox() {
		return new BoundingBox(geoPoint.getLatitude(), geoPoint.getLongitude(),
				geoPoint.getLatitude(), geoPoint.getLongitude());
	}

}

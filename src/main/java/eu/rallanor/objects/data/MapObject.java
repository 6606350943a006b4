/*
 * Base model for every object shown on the map, read from JSON and also Java-serializable. It
 * carries identity and display fields, plus a free-form attribute map that holds the status. A
 * style map supplies line and fill colors, widths and opacities, each parsed on request and
 * falling back to a fixed default. Injecting a group sets editability and seeds styles from the
 * group, and setStyleSettings merges group and object styles. Equality and hashing rest on localId
 * alone, and static helpers compute a combined region, extract groups or ids, and filter by group.
 */
package eu.rallanor.objects.data;

import android.graphics.Color;
import android.location.Location;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import eu.rallanor.data.ObjectGroup;
import eu.rallanor.file.visitor.FileManagerVisitable;
import eu.rallanor.file.visitor.FileManagerVisitor;

import java.io.Serializable;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class MapObject implements Serializable, FileManagerVisitable {

	private static final long serialVersionUID = -2597197509575303927L;
	
	/**
	 * Key in extraFields under which the status is stored; hasStatus, getStatus and setStatus all
	 * use it.
	 */
	public static final String EXTRA_STATUS = "Status"; 

	public static final int ALL_TYPE	 = 0;
	public static final int POINT_TYPE = 1;
	public static final int LINE_TYPE = 2;
	public static final int POLYGON_TYPE = 3;

	public static final String EMPTY_OBJECT_ID = "-1";

	@JsonProperty("object_name")
	public String name;

	@JsonProperty("pic_upload_id")
	public String imgUrl;

	@JsonProperty("object_id")
	public String id = EMPTY_OBJECT_ID;

	@JsonProperty("group_id")
	public Integer groupID;

	/**
	 * One of the type constants above; ComplexMapObject resets it to LINE_TYPE in its
	 * constructors.
	 */
	@JsonProperty("type")
	public int type = POINT_TYPE;

	/**
	 * Set from an editable group; isEditable() treats only the value 1 as editable.
	 */
	@JsonIgnore
	public int isEditable = 0;

	@JsonProperty("Attributes")
	public Map<String, String> extraFields = Maps.newHashMap();

	@JsonIgnore
	public Map<String, Object> styleSettings = Maps.newHashMap();

	@JsonIgnore
	public long localId = -1L;

	@JsonGetter("style_settings")
	public Map<String, Object> getStyleSettings(){
		return styleSettings;
	}

	/**
	 * Group styles are copied first and the given map second, so a key present in both takes the
	 * object's value, and existing entries are kept rather than cleared. Example: group line_color
	 * ff0000 and object line_color 00ff00 end up as 00ff00.
	 */
	@JsonSetter("style_settings")
	public void setStyleSettings(Map<String, Object> styleSettings){
		if (group != null && group.getStyleSettings() != null){
			this.styleSettings.putAll(group.getStyleSettings());
		}
		if (styleSettings != null){
			this.styleSettings.putAll(styleSettings);
		}
	}
	
	public boolean hasStatus(){
		return extraFields.get(EXTRA_STATUS) != null;
	}
	
	@JsonIgnore
	public String getStatus(){
		return extraFields.get(EXTRA_STATUS);
	}
	
	public void setStatus(String status){
		extraFields.put(EXTRA_STATUS, status);
	}

	@JsonIgnore
	public int getLineColor(){
		// A missing leading # is added before parsing, so ff0000 and #ff0000 give the same red;
		// Color.parseColor throws IllegalArgumentException on text it cannot read, and a missing
		// or empty value gives black.
		if (styleSettings != null && styleSettings.get("line_color") != null){
			String color = styleSettings.get("line_color").toString();
			if (!Strings.isNullOrEmpty(color)){
				return Color.parseColor(((color.startsWith("#"))? color: "#" + color));
			}
		}
		return Color.BLACK;

	}

	@JsonIgnore
	public int getFillColor(){
		if (styleSettings != null && styleSettings.get("fill_color") != null){
			String color = styleSettings.get("fill_color").toString();
			if (!Strings.isNullOrEmpty(color)){
				return Color.parseColor(((color.startsWith("#"))? color: "#" + color));
			}
		}

		return Color.BLACK;
	}


	@JsonIgnore
	public int getLineWidth(){
		if (styleSettings != null && styleSettings.get("line_width") != null){
			String width = styleSettings.get("line_width").toString();
			if (!Strings.isNullOrEmpty(width)){
				// Must be a whole number, since Integer.parseInt rejects text such as 2.5; the
				// default width is 3.
				return Integer.parseInt(width);
			}
		}
		return 3;
	}

	@JsonIgnore
	public float getFillOpacity(){
		// Opacities are fractions where 1, the default, means fully opaque; MapObjectOverlay
		// scales them by 255 to get alpha.
		if (styleSettings != null && styleSettings.get("fill_opacity") != null){
			String opacity = styleSettings.get("fill_opacity").toString();
			if (!Strings.isNullOrEmpty(opacity)){
				return Float.parseFloat(opacity);
			}
		}
		return 1f;
	}
	
	@JsonIgnore
	public float getLineOpacity(){
		if (styleSettings != null && styleSettings.get("line_opacity") != null){
			String opacity = styleSettings.get("line_opacity").toString();
			if (!Strings.isNullOrEmpty(opacity)){
				return Float.parseFloat(opacity);
			}
		}
		return 1f;
	}
	@JsonIgnore
	private ObjectGroup group;

	public MapObject() {
	}

	public MapObject(final String name, final String imgUrl, final String id,
			final int groupID) {
		this.name = name;
		this.imgUrl = imgUrl;
		this.id = id;
		this.groupID = groupID;
	}

	public ObjectGroup getGroup() {
		return group;
	}

	@JsonIgnore
	public abstract GeoPoint getPoint();

	@JsonIgnore
	public abstract void setPoint(final GeoPoint point);

	@JsonIgnore
	public abstract BoundingBox getBoundingBox();

	@JacksonInject
	public void setGroup(final ObjectGroup group) {
		// Called by Jackson with the injected group; copies the group's editability and, only
		// while this object has no styles yet, the group's styles.
		this.group = group;
		if (this.group != null) {
			this.isEditable = group.isEditable;
			if (styleSettings.isEmpty()){
				styleSettings.putAll(this.group.getStyleSettings());
			}
		}
	}

	public int getType() {
		return type;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public boolean isEditable() {
		return isEditable == 1;
	}

	/**
	 * Identity rests only on localId. Objects with the default localId of -1 have no local
	 * identity yet and are equal only to themselves.
	 */
	@Override
	public int hashCode() {
		if (localId == -1L) {
			return System.identityHashCode(this);
		}
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits; for localId 5 the result is 31 * 1 + 5 = 36.
		result = prime * result + (int) (localId ^ (localId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a point object and a complex object that share a localId
		// are still unequal.
		if (getClass() != obj.getClass()) {
			return false;
		}
		MapObject other = (MapObject) obj;
		if (localId == -1L) {
			return false;
		}
 		if (localId != other.localId){
			return false;
		}
		return true;
	}

	public static BoundingBox getRegion(final Iterable<MapObject> objects) {
		// Starts from inverted extremes so the first box sets every edge, and nulls are skipped.
		// Example: points at 10,20 and 12,18 give north 12, south 10, west 18, east 20. With no
		// objects, the inverted extremes are returned unchanged.
		double north = -Double.MAX_VALUE;
		double south = Double.MAX_VALUE;
		double west = Double.MAX_VALUE;
		double east = -Double.MAX_VALUE;
		for (final MapObject object : objects) {
			if (null != object) {
				final BoundingBox box = object.getBoundingBox();
				west = Math.min(west, box.getLonWest());
				east = Math.max(east, box.getLonEast());
				north = Math.max(north, box.getLatNorth());
				south = Math.min(south, box.getLatSouth());
			}
		}
		// BoundingBox takes its edges in the order north, east, south, west.
		return new BoundingBox(north, east, south, west);
	}


	@Override
	public String toString() {
		return "MapObject [name=" + name + ", imgUrl=" + imgUrl + ", id=" + id
				+ ", groupID=" + groupID + ", isEditable=" + isEditable
				+ ", group=" + group + ", extraFields="
				+ extraFields + ", point=" + getPoint() + "]";
	}

	public static final Function<MapObject, ObjectGroup>GROUP_EXTRACTOR = new Function<MapObject, ObjectGroup>()
	{
		@Override
		public ObjectGroup apply(final MapObject input) {
			return input.getGroup();
		}
	};

	public static final Function<MapObject, String>ID_EXTRACTOR = new Function<MapObject, String>()
	{
		@Override
		public String apply(final MapObject input) {
			return input.id;
		}
	};


	/**
	 * Objects with no group never match, even when the given group is null.
	 */
	public static final Predicate<MapObject> groupEquals(final ObjectGroup group){
		return new Predicate<MapObject>() {
			@Override
			public boolean apply(final MapObject input) {
				return input.group != null && input.group.equals(group);
			}
		};
	}

	@JsonIgnore
	public Location getLocation(){
		Location location = null;
		IGeoPoint point = getPoint();
		if (null != point){
			location = new Location("");
			location.setLatitude(point.getLatitude());
			location.setLongitude(point.getLongitude());
		}
		return location;
	}

	public void copyFrom(final MapObject other){
		// Copies only when both objects share a localId. The group, groupID and the point are left
		// as they were. The styleSettings map is shared by reference, so later changes through
		// either object show in both.
		if (localId == other.localId){
			name = other.name;
			imgUrl = other.imgUrl;
			isEditable = other.isEditable;
			extraFields.clear();
			extraFields.putAll(other.extraFields);
			styleSettings = other.styleSettings;
			type = other.type;
			id = other.id;
		}
	}

	@Override
	public void accept(FileManagerVisitor visitor) {
		visitor.visit(this);
	}
}

/*
 * Describes one map-object group bound from JSON by Jackson, which reads fields of any visibility,
 * skips unknown keys and writes fields_settings first. Style values come from style_settings and
 * are parsed by the colour, width and opacity getters, with fallbacks. Setting table_fields pairs
 * table fields with field-settings names into an alias map, which the alias getters query.
 * Equality and hashing use only id and source.
 */
package eu.rallanor.data;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import eu.rallanor.objects.data.MapObject;
import eu.rallanor.utils.CoverageIgnore;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"fields_settings"})
public class ObjectGroup implements Serializable {
	/**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -4671598242504576798L;
	
	// Maps a FieldSettings to its name, for setTableFields and getFields.
	public static final Function<FieldSettings, String> FIELDS_SETTINGS_NAME = new Function<FieldSettings, String>() {
		@Override
		public String apply(FieldSettings input) {
			return input.name;
		}
	};
	
	public static final String DATE_FORMAT = "YYYY-MM-DD";
	
	public static final int STATUS_NOT_STARTED = 0;
	public static final int STATUS_STARTED = 1;
	
	public static final int NOT_EDITABLE = 0;
	public static final int EDITABLE = 1;
	
	public static final String POSTSERVICE_GROUP = "post-service-tasks";

	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Riga");
	
	@JsonProperty("id")
	public int id;

	@JsonProperty("name")
	public String name;

	@JsonProperty("AllowEdits")
	public int isEditable;
	
	@JsonProperty("date_from")
	public String dateFrom;
	
	@JsonProperty("group_source")
	public String source;
	
	// Kept out of JSON. setObjects may store null, which OBJECT_EXTRACTOR turns into an empty
	// list.
	@JsonIgnore private List<MapObject> objects = Lists.newArrayList();
	
	@JsonProperty("status")
	public int status;
	
	public static final String FILL_OPACITY = "fill_opacity"; 
	public static final String LINE_OPACITY = "line_opacity";
	public static final String LINE_WIDTH = "line_width";
	public static final String LINE_COLOR = "line_color";
	public static final String FILL_COLOR = "fill_color";
	
	// Filled from JSON through setTable_fields, which also builds the alias map.
	private List<String> table_fields;
	
	@JsonProperty("autoCheckInRadius")
	public int autoRadius = 0;
	
	@JsonProperty("autoCheckInStatus")
	public int autoStatus = 0;
	
	// Any value other than the string "0", null included, makes isAutoCheck true.
	@JsonProperty("autoCheckIn")
	public String autoCheck = "0";
	
	// Maps each table field name to the field-settings name at the same position. Only
	// setTableFields writes it and nothing clears it, so entries from earlier calls remain unless
	// overwritten.
	@JsonIgnore
	private Map<String, String> tableField_field = Maps.newHashMap();

	@JsonProperty("style_settings")
	private Map<String, Object> styleSettings = Maps.newHashMap();
	
	private Map<String, FieldSettings> fieldsSettings = Maps.newHashMap();

	// Stays empty when the JSON omits delivery_type.
	@JsonProperty("delivery_type")
	public String deliveryType = "";
	
	public static final String DELIVERY_TYPE_PENDING = "pending";
	public static final String DELIVERY_TYPE_ECO_ADDRESSED = "eco_addressed";
	public static final String DELIVERY_TYPE_ADDRESSED = "addressed";
	public static final String DELIVERY_TYPE_UNADDRESSED = "unaddressed";
	public static final String DELIVERY_TYPE_REG_LETTER = "reg_letter";
	public static final String DELIVERY_TYPE_COURIER = "courier";
	
	
	public ObjectGroup() {
	}

	public ObjectGroup(int pGroup_id, String pGroup_name, int pIsEditable) {
		id = pGroup_id;
		name = pGroup_name;
		isEditable = pIsEditable;
	}

	private String getTableField(String key) {
		if (tableField_field == null) {
			return null;
		}

		if (tableField_field.containsKey(key)) {
			return tableField_field.get(key);
		}

		return null;
	}

	public Map<String, Object> getStyleSettings() {
		return styleSettings;
	}

	public void setStyleSettings(Map<String, Object> styleSettings) {
		this.styleSettings = styleSettings;
	}
	
	// Each alias getter looks up one fixed table field name. It returns null when table_fields
	// held no such name or had no settings name to pair with it.
	public String getRouteIDAlias() {
		return getTableField("_ROUTE_LINK");

	}
	
	public String getDriverAlias() {
		return getTableField("DRIVER");
	}

	public String getCompletedAlias() {
		return getTableField("COMPLETED");
	}

	public void setObjects(List<MapObject> objects) {
		this.objects = objects;
	}

	public List<MapObject> getObjects() {
		return objects;
	}

	public List<String> getTable_fields() {
		return table_fields;
	}

	
	@JsonSetter
	public void setTable_fields(List<String> table_fields) {
		// setTableFields reads the stored list, so the list must be assigned first. If
		// fieldsSettings is still empty at this point, no aliases are made, and setFieldsSettings
		// does not rebuild them.
		this.table_fields = table_fields;
		setTableFields();
	}

	private void setTableFields() {
		if (table_fields == null || fieldsSettings == null) {
			return;
		}

		// Pairs by position in the fieldsSettings map's iteration order. For example, settings
		// named x then y with table fields [A, B] give A->x and B->y.
		List<String> fields = Lists.newArrayList(Iterables.transform(fieldsSettings.values(), FIELDS_SETTINGS_NAME));
		int iLength = Math.min(table_fields.size(), fields.size());

		// When there are more table fields than field settings, the extra table fields get no alias.
		for (int index = 0; index < iLength; index++) {
			tableField_field.put(table_fields.get(index), fields.get(index));
		}
	}

	@JsonGetter("fields_settings")
	public Map<String, FieldSettings> getFieldsSettings() {
		return fieldsSettings;
	}

	@JsonSetter("fields_settings")
	public void setFieldsSettings(Map<String, FieldSettings> fieldsSettings) {
		this.fieldsSettings = fieldsSettings;
	}
	
	// Returns a lazy Guava view over a linked-list copy of the settings. Later changes to
	// fieldsSettings do not show in it, and names are recomputed on each access.
	@JsonIgnore
	public List<String> getFields() {
		return Lists.transform(Lists.newLinkedList(fieldsSettings.values()), FIELDS_SETTINGS_NAME);
	}
	
	// Adds a leading # when it is missing, so "ff0000" and "#ff0000" give the same colour. No
	// entry or empty text gives black, and unreadable text makes Color.parseColor throw
	// IllegalArgumentException.
	public int getLineColor() {
		if (styleSettings != null && styleSettings.get(LINE_COLOR) != null) {
			String colorStr = styleSettings.get(LINE_COLOR).toString();
			if (!Strings.isNullOrEmpty(colorStr)) {
				return Color.parseColor(colorStr.startsWith("#") ? colorStr : "#" + colorStr);
			}
		}
		
		return Color.BLACK;
	}

	// Same rules as getLineColor, for fill_color.
	public int getFillColor() {
		if (styleSettings != null && styleSettings.get(FILL_COLOR) != null) {
			String colorStr = styleSettings.get(FILL_COLOR).toString();
			if (!Strings.isNullOrEmpty(colorStr)) {
				return Color.parseColor(colorStr.startsWith("#") ? colorStr : "#" + colorStr);
			}
		}
		
		return Color.BLACK;
	}
	
	// Defaults to 3. The stored value's text must be an integer, so a stored 2.5 throws
	// NumberFormatException.
	public int getLineWidth() {
		if (styleSettings != null && styleSettings.get(LINE_WIDTH) != null) {
			String widthStr = styleSettings.get(LINE_WIDTH).toString();
			if (!Strings.isNullOrEmpty(widthStr)) {
				return Integer.parseInt(widthStr);
			}
		}
		
		return 3;
	}
	
	// Parses the value's text, so "0.5" gives 0.5f, and missing or empty gives 1f. getLineOpacity
	// follows the same rules.
	public float getFillOpacity() {
		if (styleSettings != null && styleSettings.get(FILL_OPACITY) != null) {
			String opacityStr = styleSettings.get(FILL_OPACITY).toString();
			if (!Strings.isNullOrEmpty(opacityStr)) {
				return Float.parseFloat(opacityStr);
			}
		}
		
		return 1f;
	}

	public float getLineOpacity() {
		if (styleSettings != null && styleSettings.get(LINE_OPACITY) != null) {
			String opacityStr = styleSettings.get(LINE_OPACITY).toString();
			if (!Strings.isNullOrEmpty(opacityStr)) {
				return Float.parseFloat(opacityStr);
			}
		}
		
		return 1f;
	}

	@JsonIgnore
	public boolean isAutoCheck() {
		return !"0".equals(autoCheck);
	}

	// True only for exactly 1; any other value, not just 0, counts as not editable.
	public boolean isEditable() {
		return isEditable == EDITABLE;
	}

	// Matches fields_settings entries by the name inside the value, not by the map key. A null
	// name fails at construction with NullPointerException.
	public static class FieldSettingsNamePredicate implements Predicate<Map.Entry<String, FieldSettings>> {

		private String name;

		public FieldSettingsNamePredicate(String name) {
			Preconditions.checkNotNull(name);
			this.name = name;
		}

		@Override
		public boolean apply(Map.Entry<String, FieldSettings> input) {
			return name.equals(input.getValue().name);
		}
	}

	
	// Hashes only id and source, matching equals, so a group's name, status or settings can change
	// without moving it in a hash set.
	@CoverageIgnore
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@CoverageIgnore
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ObjectGroup other = (ObjectGroup) obj;
		if (id != other.id)
			return false;
		if (source == null) {
			if (other.source != null)
				return false;
		} else if (!source.equals(other.source))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Group [group_id=" + id + ", group_name=" + name + ", isEditable=" + isEditable + ", group_source=" + source + ", status=" + status + ", table_fields=" + table_fields
				+ ", tableField_field=" + tableField_field + ", fieldsSettings=" + fieldsSettings + "]";
	}
	
	// Uses plain String.compareTo on names, so uppercase ASCII letters sort before lowercase and a
	// null name throws.
	public static class GroupNameComparator implements Comparator<ObjectGroup> {
		@Override
		public int compare(ObjectGroup lhs, ObjectGroup rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	}
	
	// Never returns null, so code that flattens many groups can iterate every result.
	public static final Function<ObjectGroup, List<MapObject>> OBJECT_EXTRACTOR = new Function<ObjectGroup, List<MapObject>>() {
		@Override
		public List<MapObject> apply(ObjectGroup input) {
			return input.objects != null ? input.objects : Lists.<MapObject>newArrayList();
		}
	};
	
	public static final Function<ObjectGroup, Integer> ID_EXTRACTOR = new Function<ObjectGroup, Integer>() {
		@Override
		public Integer apply(ObjectGroup input) {
			return input.id;
		}
	};
}

/*
 * Holds one map group read from JSON: its id, name, status, source and per-field settings, plus
 * the MapObjects attached to it in memory. Setting table_fields pairs each table field with a
 * settings name, and the alias getters look those pairs up. Equality and hashing use only id and
 * source. The static functions, predicate and comparator let groups be used with Guava transforms,
 * filters and sorting. The style getters return fixed defaults.
 */
package eu.rallanor.data;

import android.graphics.Color;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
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

/**
 * Field visibility ANY lets Jackson see private fields as well, and unknown JSON properties are
 * skipped instead of failing.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectGroupNew implements Serializable {

	/**
	 * Matches a settings map entry whose value's name equals the given name exactly; the entry's
	 * value must be non-null.
	 */
	public static class FieldSettingsNamePredicate implements
			Predicate<Map.Entry<String, FieldSettings>> {

		private String m_name;

		public FieldSettingsNamePredicate(String p_name) {
			Preconditions.checkNotNull(p_name);
			m_name = p_name;
		}

		@Override
		public boolean apply(Map.Entry<String, FieldSettings> p_eFieldsSettings) {
			return m_name.equals(p_eFieldsSettings.getValue().name);
		}
	}

	/**
	 * Compares names in String natural order, which is case-sensitive, so "B" sorts before "a"; a
	 * null name on either group throws NullPointerException.
	 */
	public static class GroupNameComparator implements Comparator<ObjectGroupNew> {
		@Override
		public int compare(ObjectGroupNew o1, ObjectGroupNew o2) {
			return o1.name.compareTo(o2.name);
		}
	}

	private static final long	serialVersionUID						= -4671598242504576798L;
    @JsonProperty("Status")
	public 	int 				status;
    @JsonIgnore
    public ObjectGroupDef definition;

	public static final String	DATE_FORMAT								= "YYYY-MM-DD";
	public final static String	POSTSERVICE_GROUP						= "post-service-tasks";
	public static final int 	STATUS_NOT_STARTED						= 0;
	public static final int 	STATUS_STARTED							= 1;
	

	public static final TimeZone	TIME_ZONE							= TimeZone.getTimeZone("Europe/Riga");
	public final static String	DELIVERY_TYPE_PENDING					= "pending";
	public final static String	DELIVERY_TYPE_ADDRESSED					= "addressed";
	public final static String	DELIVERY_TYPE_UNADDRESSED				= "unaddressed";
	public final static String	DELIVERY_TYPE_COURIER					= "courier";
	public final static String	DELIVERY_TYPE_ECO_ADDRESSED				= "eco_addressed";
	public static final String	DELIVERY_TYPE_REG_LETTER				= "reg_letter";
	
	//SETTINGS
	public final static String LINE_COLOR = "line_color";
	/**
	 * These keys are the same literal keys that ObjectNew.convertToOldStruct puts into a
	 * MapObject's styleSettings.
	 */
	public final static String FILL_COLOR = "fill_color";
	public final static String LINE_WIDTH = "line_width";
	public final static String LINE_OPACITY = "line_opacity";
	public final static String FILL_OPACITY = "fill_opacity";	

	/**
	 * setTableFields and getFields use this to turn settings values into their names.
	 */
	public static final Function<FieldSettings, String>	FIELDS_SETTINGS_NAME	= new Function<FieldSettings, String>() {

		@Override
		public String apply(FieldSettings p_eFieldsSettings) {
			return p_eFieldsSettings.name;
		}
	};

	public final static int						NOT_EDITABLE							= 0;
	public final static int						EDITABLE								= 1;

	/**
	 * Returns the group's own list, so changes to it change the group; a null field gives a fresh
	 * empty list instead, so the result is never null.
	 */
	public static final Function<ObjectGroupNew, List<MapObject>>	OBJECT_EXTRACTOR	= new Function<ObjectGroupNew, List<MapObject>>() {

															@Override
															public List<MapObject> apply(ObjectGroupNew p_eGroup) {
																if(p_eGroup.objects != null) {
																	return p_eGroup.objects;
																}
																return Lists.newArrayList();
															}
														};

	/**
	 * Integer.parseInt throws NumberFormatException when id is null or not a decimal integer; for
	 * example, "12" gives 12.
	 */
	public static final Function<ObjectGroupNew, Integer>	ID_EXTRACTOR	= new Function<ObjectGroupNew, Integer>() {

															@Override
															public Integer apply(ObjectGroupNew p_eGroup) {
																return Integer.parseInt(p_eGroup.id);
															}
														};

	/**
	 * Kept out of JSON; it starts as an empty list, but setObjects may replace it with any list or
	 * null.
	 */
	@JsonIgnore
	private List<MapObject>						objects									= Lists.newArrayList();


	@JsonProperty("Name")
	public String								name;
    @JsonProperty("ID")
	public String 								id;


	/**
	 * Default tag that takes part in equals and hashCode; with field visibility ANY it is also
	 * read and written as "source".
	 */
	public String                               source                                  = "mappost-group";
	
	
	@JsonProperty("AllowedTypeID")
	public String                               AllowedTypeID;

	/**
	 * Maps a table field to the settings name paired with it. Only setTableFields fills it and
	 * nothing clears it, so entries from an earlier table_fields stay until a new pairing
	 * overwrites them.
	 */
	@JsonIgnore
	private Map<String, String>					tableField_field						= Maps.newHashMap();


    private List<String> table_fields;

	/**
	 * setTableFields and getFields use only the values of this map, never its keys.
	 */
	private Map<String, FieldSettings>			fieldsSettings							= Maps.newHashMap();

	public ObjectGroupNew() {
		// Empty
	}

	public ObjectGroupNew(int p_iId, String p_sName, int p_iGroup_type) {
		id = Integer.toString(p_iId);
		name = p_sName;
	}

	/**
	 * Returns null both when the map is null and when no alias was paired with p_sField.
	 */
	private String getTableField(String p_sField) {
		if(tableField_field == null) {
			return null;
		}
		if(tableField_field.containsKey(p_sField)) {
			return tableField_field.get(p_sField);
		}
		return null;
	}

	/**
	 * Returns null until table_fields has been set and the "_ROUTE_LINK" entry sits at a position
	 * that fieldsSettings is long enough to reach.
	 */
	public String getRouteIDAlias() {
		return getTableField("_ROUTE_LINK");
	}

	public String getDriverAlias() {
		return getTableField("DRIVER");
	}

	public String getCompletedAlias() {
		return getTableField("COMPLETED");
	}

	public void setObjects(List<MapObject> p_eObjects) {
		objects = p_eObjects;
	}

	public List<MapObject> getObjects() {
		return objects;
	}

	public List<String> getTable_fields() {
		return table_fields;
	}

    @JsonSetter
	public void setTable_fields(List<String> table_fields) {
		this.table_fields = table_fields;
		setTableFields();
	}

	/**
	 * Pairs table_fields with fieldsSettings names by position, e.g. table field 0 gets the name
	 * of the first settings value. That order comes from HashMap iteration unless the deserializer
	 * supplied another map type. If fieldsSettings is shorter than table_fields, the extra table
	 * fields get no alias. If fields_settings is read after table_fields, the aliases built here
	 * use whatever map was present at that moment.
	 */
	private void setTableFields() {
		if(table_fields != null && fieldsSettings != null) {
			
			
			List<String> fieldsSettingsNames = Lists.newArrayList(Iterables.transform(fieldsSettings.values(),
					FIELDS_SETTINGS_NAME));
			// Using the shorter length keeps both get calls in range; for example, 4 table fields
			// and 3 settings give pairs for indexes 0 to 2 only.
			int size = Math.min(table_fields.size(), fieldsSettingsNames.size());
			for(int iIndex = 0; iIndex < size; iIndex++) {
				// If a table field name repeats, it keeps the name paired with its last
				// occurrence.
				tableField_field.put(table_fields.get(iIndex), fieldsSettingsNames.get(iIndex));
			}
		}
	}

    @JsonGetter("fields_settings")
	public Map<String, FieldSettings> getFieldsSettings() {
		return fieldsSettings;
	}

	/**
	 * Unlike setTable_fields, this setter does not rebuild the aliases.
	 */
	@JsonSetter("fields_settings")
	public void setFieldsSettings(Map<String, FieldSettings> fieldsSettings) {
		this.fieldsSettings = fieldsSettings;
	}


	@JsonIgnore
	public List<String> getFields() {
		// Copies the values into a new list at call time, then exposes their names through Guava's
		// lazy transformed view. Later changes to the map are not reflected, but a renamed
		// FieldSettings is. A null fieldsSettings throws NullPointerException.
		return Lists.transform(Lists.newLinkedList(fieldsSettings.values()), FIELDS_SETTINGS_NAME);
	}

	@CoverageIgnore
	@Override
	public int hashCode() {
		// Uses the same two fields that equals compares. An id of "5" with the default source
		// gives 31 * (31 + 5) = 1116, plus the source's hash. parseInt throws for a null or
		// non-numeric id.
		final int prime = 31;
		int result = 1;
        result = prime * result + Integer.parseInt(id);
		result = prime * result + ((source == null) ? 0 : source.hashCode());
		return result;
	}

	@CoverageIgnore
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		ObjectGroupNew other = (ObjectGroupNew)obj;
		// Name, status and settings are not compared, so two groups with the same id and source
		// are equal even if their names differ.
		if(id == null ? other.id != null : !id.equals(other.id)) {
			return false;
		}
		if(source == null) {
			if(other.source != null) {
				return false;
			}
		} else if(!source.equals(other.source)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Group [group_id=" + id + ", group_name=" + name + ", group_source=" + source
				+ ", status=" + status + ", table_fields=" + table_fields + ", tableField_field="
				+ tableField_field + ", fieldsSettings=" + fieldsSettings + ", definition="
				+ definition + "]";
	}
		
	//Default style settings methods for map objects
	public Map<String, Object> getStyleSettings() {
		return null;
	}

	public void setStyleSettings(Map<String, Object> p_mStyleSettings) {		
	}

	public int getFillColor() {		
		return Color.BLACK;
	}

	public float getFillOpacity() {		
		return 1f;
	}

	public int getLineColor() {		
		return Color.BLACK;
	}

	public float getLineOpacity(){		
		return 1f;
	}

	public int getLineWidth() {		
		return 3;
	}

	public boolean isAutoCheck(){
		return false;
	}

	public boolean isEditable(){
		return true;
	}
		
}

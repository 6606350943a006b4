/*
 * Describes one field's control settings as Jackson reads and writes them: control type, per-value
 * settings, an editable flag, a name and an order index. Jackson binds the fields directly, under
 * the keys given by their annotations. Equality and hashing use type, editable, name and order but
 * never the values map, and sorting uses only the order index.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FieldSettings implements Serializable, Comparable<FieldSettings> {
 	public static final String CONTROL_DROPDOWN = "Dropdown", CONTROL_TEXT = "Text", CONTROL_BUTTON = "Button";
	
	private static final long serialVersionUID = 2586582733773844757L;
	
	@JsonProperty("Type")
	public String controlType;
	
	/**
	 * Starts as an empty hash map, so a field whose JSON omits Values still holds a non-null map.
	 */
	@JsonProperty("Values")
	public Map<String, ValueSettings> values = Maps.newHashMap();
	
	@JsonProperty("Editable")
	public int editable;
	
	@JsonProperty("Name")
	public String name;
	
	@JsonProperty("OrderIndex")
	public int order;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((controlType == null) ? 0 : controlType.hashCode());
		result = prime * result + editable;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + order;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldSettings other = (FieldSettings) obj;
		if (controlType == null) {
			if (other.controlType != null)
				return false;
		} else if (!controlType.equals(other.controlType))
			return false;
		if (editable != other.editable)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (order != other.order)
			return false;
		return true;
	}

	/**
	 * Orders by order index alone, so 2 sorts before 5; two fields with the same index compare as
	 * 0 even when their names or types differ, although equals would call them unequal.
	 */
	@Override
	public int compareTo(FieldSettings another) {
		if (this.order < another.order) {
			return -1;
		} else if (this.order > another.order) {
			return 1;
		} else {
			return 0;
		}
	}
}

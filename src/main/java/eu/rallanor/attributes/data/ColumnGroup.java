/*
 * Group of columns inside a Table, read from JSON where "Fragment" maps to the columns map. The
 * managed reference makes Jackson point each column's columnGroup back at this group, while the
 * table field is itself a back reference filled by the parent. Groups sort by orderIndex and are
 * equal by id.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.utils.CoverageIgnore;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ColumnGroup implements Comparable<ColumnGroup> {

	public static final String MANDATORY = "1";
	public static final String NOT_MANDATORY = "0";

	public static final String UI_CODE_SIMPLE = "SIMPLE";
	public static final String UI_CODE_SIGNATURE = "SIGNATURE";
	public static final String UI_CODE_DURATION = "DURATION";
    public static final String UI_CODE_TIME_WINDOW = "TIME_WINDOW";

	@JsonProperty("ID")
	public Integer id;

	@JsonProperty("Name")
	public String name;

	@JsonProperty("OrderIndex")
	public Integer orderIndex;

	@JsonProperty("Fragment")
	@JsonManagedReference
	public Map<String, Column> columns;

	@JsonProperty("UICode")
	public String uiCode;

	@JsonProperty("ReadOnly")
	public Integer readOnly;

    @JsonBackReference
	public Table table;


	@JsonIgnore
	public String getPath() {
		// Appends this group's id to the table's path. A table path "T" and id 5 give "T/5".
		return String.format("%s/%s", table.getPath(), String.valueOf(id));
	}

	@Override
	public int compareTo(ColumnGroup lhs) {
		// Unboxes both orderIndex values, so both must be non-null. For example, 2 compared with 5
		// gives -1, and equal values give 0.
		return orderIndex < lhs.orderIndex ? -1
				: (orderIndex.intValue() == lhs.orderIndex.intValue() ? 0 : 1);
	}

	@Override
	@CoverageIgnore
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id hashes to 31, matching equals, which treats two null ids as equal.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	@CoverageIgnore
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ColumnGroup other = (ColumnGroup) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}

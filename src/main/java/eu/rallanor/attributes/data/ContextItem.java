/*
 * Identifies one row by its numeric table id and its row id, serialized as "BlockID" and
 * "EntityID". Equality and hashing use both fields.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContextItem {

	@JsonProperty("BlockID")
	public int tableId;	
	
	@JsonProperty("EntityID")
	public String rowId;
	
	public ContextItem(String tableId, String rowId) {
		// Parses tableId with Integer.valueOf, which throws NumberFormatException for non-numeric
		// text.
		this(Integer.valueOf(tableId), rowId);
	}
	
	public ContextItem(int tableId, String rowId) {
		this.tableId = tableId;
		this.rowId = rowId;
	}
	
	/**
	 * No-argument constructor for Jackson deserialization.
	 */
	public ContextItem() {}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + tableId;
		// tableId 2 with a null rowId gives (31 + 2) * 31 + 0 = 1023.
		result = prime * result + ((rowId == null) ? 0 : rowId.hashCode());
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
		ContextItem other = (ContextItem) obj;
		if (tableId != other.tableId)
			return false;
		if (rowId == null) {
			if (other.rowId != null)
				return false;
		} else if (!rowId.equals(other.rowId))
			return false;
		return true;
	}
	
}

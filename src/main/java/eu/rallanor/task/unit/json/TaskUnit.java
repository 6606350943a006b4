/*
 * JSON model of one unit with an id, the "SI" abbreviation, an organization id, a name token and a
 * display name. Unknown fields are skipped. equals and hashCode compare all five fields and treat
 * null as a value of its own, so two units are equal only when every field matches. toString
 * labels the object MeasurementUnit.
 */
package eu.rallanor.task.unit.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskUnit {

	/**
	 * All fields are boxed types or strings, so keys missing from the JSON leave them null rather
	 * than zero.
	 */
	@JsonProperty("ID")
	public Integer id;

	@JsonProperty("SI")
	public String abbr;

	@JsonProperty("OrganizationID")
	public Integer organizationId;
		
	@JsonProperty("NameToken")
	public String internalName;
	
	@JsonProperty("Name")
	public String name;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each null field adds 0. A unit with every field null therefore hashes to 31^5 =
		// 28629151.
		result = prime * result + ((abbr == null) ? 0 : abbr.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((organizationId == null) ? 0 : organizationId.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		TaskUnit other = (TaskUnit) obj;
		// Each field check treats two nulls as equal and a null against a value as unequal. The
		// same pattern repeats for the remaining fields.
		if (abbr == null) {
			if (other.abbr != null) {
				return false;
			}
		} else if (!abbr.equals(other.abbr)) {
			return false;
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id)) {
			return false;
		}
		if (internalName == null) {
			if (other.internalName != null) {
				return false;
			}
		} else if (!internalName.equals(other.internalName)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (organizationId == null) {
			if (other.organizationId != null) {
				return false;
			}
		} else if (!organizationId.equals(other.organizationId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "MeasurementUnit [id=" + id + ", abbr=" + abbr + ", organizationId=" + organizationId
				+ ", internalName=" + internalName + ", name=" + name + "]";
	}
	
}

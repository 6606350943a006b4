/*
 * Column definition mapped from JSON with capitalized keys, where unknown keys are ignored.
 * Several flag fields hold the strings "0" or "1", which are compared against the constants below.
 * Jackson fills the columnGroup back reference during deserialization and skips it when
 * serializing, and getPath and getName depend on it. Equality and hashing use only id.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import eu.rallanor.utils.CoverageIgnore;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Column {

	public static final String NO_SPLIT_BLOCK = "0";
	public static final String SPLIT_BLOCK = "1";

	public static final String NO_IDENTITY = "0";
	public static final String IDENTITY = "1";

	public static final String SHOW_NAME = "1";
	public static final String HIDE_NAME = "0";

	// value is uiCode
	public static final String UI_INPUT = "INPUT";
	public static final String UI_DROPDOWN = "DROPDOWN";
	public static final String UI_LIST = "LIST";
	public static final String UI_FLOATLIST = "FLOATLIST";
	public static final String UI_TEXTLIST = "TEXTLIST";
	public static final String UI_CHECKBOX = "CHECKBOX";
	public static final String UI_YES_NO = "YES_NO";
	public static final String UI_HIDDEN = "HIDDEN";
	public static final String UI_RADIOBUTTON = "RADIOBUTTON";

	public static final String UI_PHOTO = "PHOTO";

	// value is validationCode
	public static final String VC_INTEGER = "INTEGER";
	public static final String VC_UNSIGNED_INTEGER = "UNSIGNED_INTEGER";
	public static final String VC_FLOAT = "FLOAT";
	public static final String VC_UNSIGNED_FLOAT = "UNSIGNED_FLOAT";

	@JsonProperty("ID")
	public Integer id;

	@JsonProperty("Name")
	public String name;

	@JsonProperty("DataFieldName")
	public String dataFieldName; 

	/**
	 * Used by ValuesDataSource.query as the key into its keyParams multimap.
	 */
	@JsonProperty("RelationshipBlockID")
	public String referencedTableId;

	@JsonProperty("OrderIndex")
	public Integer orderIndex;

	@JsonProperty("UISplitBlock")
	public String uiSplitTable;

	@JsonProperty("UIIdentity")
	public String uiIdentity;

	@JsonProperty("ShowName")
	public String showName;

	@JsonProperty("Mandatory")
	public String mandatory;

	@JsonProperty("MaxLength")
	public String maxLength;

	@JsonProperty("UICode")
	public String uiCode;

	@JsonProperty("ValidationCode")
	public String validationCode;

	@JsonProperty("ValidationRegex")
	public String validationRegex;

	@JsonProperty("DefaultValue")
	public String defaultValue;

	@JsonProperty("Code")
	public String code;

	@JsonProperty("ListID")
	public String listId;

	@JsonProperty("AllowMultipleValues")
	public String allowMultipleValues;

	@JsonProperty("ListValues")
	public ImmutableMap<String, String> listValues;

	@JsonProperty("ListActions")
	public ImmutableMap<String, String> listActions;

	/**
	 * Null unless this column was deserialized inside a ColumnGroup, and then getPath and getName
	 * throw NullPointerException.
	 */
	@JsonBackReference
	public ColumnGroup columnGroup;

	@JsonIgnore
	public String getPath() {
		// Appends the id to the group's path. A group path "G" and id 12 give "G/12", and a null
		// id gives "G/null".
		return String.format("%s/%s", columnGroup.getPath(), String.valueOf(id));
	}

	@JsonIgnore
	public String getName() {
		// Falls back to the owning group's name when this column's name is null or empty.
		if (Strings.isNullOrEmpty(this.name)) {
			return this.columnGroup.name;
		} else {
			return this.name;
		}
	}

	public static final String DFN_VALUE_REFERENCE = "ValueReference";
	public static final String DFN_LIST_VALUE = "ListValueID";

	@Override
	@CoverageIgnore
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Id 7 gives 31 * 1 + 7 = 38, and a null id gives 31.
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
		Column other = (Column) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}

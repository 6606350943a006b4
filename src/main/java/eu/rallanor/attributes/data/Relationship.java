/*
 * JSON-mapped link naming a column by "FragmentID" and a table by "BlockID", with a numeric
 * read-only flag.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Relationship {

	@JsonProperty("FragmentID")
	public String columnId;
	
	@JsonProperty("BlockID")
	public String tableId;
	
	@JsonProperty("UIReadOnly")
	public Integer readOnly;
	
}

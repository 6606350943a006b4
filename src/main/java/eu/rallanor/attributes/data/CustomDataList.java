/*
 * One entry of a list loaded from the server: a numeric id, a value, and a name with variants per
 * language suffix. Unknown JSON keys are ignored.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomDataList {

	@JsonProperty("ID")
	public int id;

	@JsonProperty("Name")
	public String name;

	@JsonProperty("Name_EN")
	public String nameEn;

	@JsonProperty("Name_LV")
	public String nameLv;

	@JsonProperty("Name_RU")
	public String nameRu;

	@JsonProperty("Value")
	public String value;

}

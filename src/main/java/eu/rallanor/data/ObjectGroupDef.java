/*
 * JSON-bound group header with ID, name and status, plus an immutable map of attribute groups read
 * from AttributeDefinition; Jackson skips unknown keys.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import eu.rallanor.objects.data.MapObject;

import java.io.Serializable;
import java.util.List;
import java.util.TimeZone;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectGroupDef implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -4671598242504576798L;

	public static final String DATE_FORMAT = "YYYY-MM-DD";
	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Riga");

	@JsonProperty("ID")
	public String id;

	@JsonProperty("Name")
	public String name;

	@JsonProperty("Status")
	public int status;

	/**
	 * Kept out of JSON and starts as an empty list.
	 */
	@JsonIgnore
	private List<MapObject> objects = Lists.newArrayList();

	/**
	 * Stays mappost-group when the JSON has no source key.
	 */
	public String source = "mappost-group";

	/**
	 * Held as an ImmutableMap, so code reading a definition cannot add or remove entries.
	 */
	@JsonProperty("AttributeDefinition")
	public ImmutableMap<String, ObjectGroupAttributeGroup> definition;
}

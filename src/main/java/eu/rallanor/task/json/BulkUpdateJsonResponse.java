/*
 * API response to a bulk update, mapped by Jackson: a conflict flag, a string-to-string attribute
 * entity map and a retry flag. If the JSON omits them, the map is empty and retry is true.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import eu.rallanor.json.response.ApiJsonResponse;

import java.util.Map;

public class BulkUpdateJsonResponse extends ApiJsonResponse {

	@JsonProperty("Conflict")
	public Boolean conflict;
	
	@JsonProperty("AttributeEntityMap")
	public Map<String, String> entityMap = Maps.newHashMap();
	
	@JsonProperty("RetryOnFailure")
	public Boolean retry = true;
	
}

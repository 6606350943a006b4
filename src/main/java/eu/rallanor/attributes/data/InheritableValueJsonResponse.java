/*
 * API response that carries a single column-group value map under the "Values" key.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.json.response.ApiJsonResponse;

public class InheritableValueJsonResponse extends ApiJsonResponse {

	@JsonProperty("Values")
	public Values.ColumnGroupValueMap values;
	
}

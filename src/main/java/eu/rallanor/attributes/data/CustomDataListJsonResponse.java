/*
 * API response whose entries under "arrListValues" hold the list, alongside the fields inherited
 * from ApiJsonResponse.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.ApiJsonResponse;

public class CustomDataListJsonResponse extends ApiJsonResponse {

	@JsonProperty("arrListValues")
	public ImmutableList<CustomDataList> values;
	
}

/*
 * API response that reads its "Definition" JSON object into an immutable map of tables keyed by
 * integer.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import eu.rallanor.json.response.ApiJsonResponse;

public class TableDefinitionJsonResponse extends ApiJsonResponse
{
	@JsonProperty("Definition")
	public ImmutableMap<Integer, Table> definition;
}

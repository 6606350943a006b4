/*
 * Holds the server's units from the "UnitOfMeasurement" key as an immutable list of TaskUnit.
 * Unknown keys are ignored, and inherited fields come from ApiJsonResponse.
 */
package eu.rallanor.task.unit.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.ApiJsonResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskUnitJsonResponse extends
		ApiJsonResponse {

	@JsonProperty("UnitOfMeasurement")
	public ImmutableList<TaskUnit> units;
	
}

/*
 * API response whose "Result" array maps to an immutable list of TaskObject. Unknown keys are
 * skipped, and the list stays null if "Result" is missing.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.task.data.TaskObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskObjectJsonResponse extends ApiJsonResponse {

	@JsonProperty("Result")
	public ImmutableList<TaskObject> taskObjects;

}

/*
 * API response whose "Tasks" array maps to an immutable list of Task. Unknown keys are ignored,
 * and the field stays null when the array is absent.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.task.data.Task;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskListJsonResponse extends ApiJsonResponse {

	@JsonProperty("Tasks")
	public ImmutableList<Task> tasks;
	
}

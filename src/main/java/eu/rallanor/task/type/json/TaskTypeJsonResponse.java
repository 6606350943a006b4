/*
 * Holds the server's task type list from the "TaskTypes" key. Unknown keys are ignored, and the
 * success flag is inherited from ApiJsonResponse.
 */
package eu.rallanor.task.type.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.ApiJsonResponse;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskTypeJsonResponse extends
		ApiJsonResponse {

	@JsonProperty("TaskTypes")
	public ImmutableList<TaskType> types;
	
}

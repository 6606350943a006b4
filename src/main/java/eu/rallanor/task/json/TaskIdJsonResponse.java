/*
 * API response holding a task id and a string-to-string attribute entity map; unknown JSON keys
 * are ignored.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.utils.CoverageIgnore;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskIdJsonResponse extends ApiJsonResponse {

	@JsonProperty("TaskID")
	public Integer taskId;
	
    @JsonProperty("AttributeEntityMap")
    public Map<String, String> entityMap;

    @CoverageIgnore
	@Override
	public String toString() {
		// entityMap is left out of this text; only taskId and the superclass's string appear.
		return "TaskIdJsonResponse [taskId=" + taskId + ", toString()=" + super.toString() + "]";
	}
}

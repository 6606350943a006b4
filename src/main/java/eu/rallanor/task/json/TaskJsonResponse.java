/*
 * API response wrapping one Task under the "Task" key. Unknown JSON properties are skipped, and
 * task stays null if the key is missing.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.json.response.ApiJsonResponse;
import eu.rallanor.task.data.Task;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskJsonResponse extends ApiJsonResponse {

    @JsonProperty("Task")
    public Task task;
}

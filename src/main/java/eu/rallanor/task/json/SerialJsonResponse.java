/*
 * API response giving a task's id and its serial number string, read from TaskID and SerialNumber.
 */
package eu.rallanor.task.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.json.response.ApiJsonResponse;

public class SerialJsonResponse extends ApiJsonResponse {
    @JsonProperty("TaskID")
    public Integer taskId;

    @JsonProperty("SerialNumber")
    public String serial;
}

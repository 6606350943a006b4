/*
 * Reads a JSON reply carrying "ID" and "Success"; other keys are skipped, and a missing Success
 * stays false.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectNewCreateResponse {
    @JsonProperty("ID")
    public Integer ID;
    @JsonProperty("Success")
    public boolean Success;
}

/*
 * Extends the Success, Errors and access response with an integer read from the ID key, which is
 * left null when that key is missing.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateObjectApiJsonResponse extends ApiJsonResponse {
    @JsonProperty("ID")
    public Integer id;
}

/*
 * Adds the "Result" array, read as a list of ObjectNew, to the common API response; unknown keys
 * are skipped.
 */
package eu.rallanor.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.json.response.ApiJsonResponse;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectNewJsonResponse extends ApiJsonResponse {

    @JsonProperty("Result")
    public List<ObjectNew> object;

}

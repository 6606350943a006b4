/*
 * API response whose own top-level JSON fields are read straight into one embedded Values object.
 */
package eu.rallanor.attributes.data;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import eu.rallanor.json.response.ApiJsonResponse;

public class TableValuesJsonResponse extends ApiJsonResponse {
    @JsonUnwrapped
    public Values values = new Values();
}

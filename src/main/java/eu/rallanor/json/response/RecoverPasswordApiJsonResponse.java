/*
 * Adds a Message string to the Success, Errors and access fields.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RecoverPasswordApiJsonResponse extends ApiJsonResponse {

    @JsonProperty("Message")
    public String message;
}

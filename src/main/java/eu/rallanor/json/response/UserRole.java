/*
 * Holds a role's Name and Code strings, and any other keys in the JSON are ignored.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserRole {

    @JsonProperty("Name")
    public String name;

    @JsonProperty("Code")
    public String code;
}

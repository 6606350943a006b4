/*
 * Adds a Users list to the Success, Errors and access fields. It starts empty, so a body without
 * Users yields no users rather than null.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import eu.rallanor.user.User;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserJsonResponse extends ApiJsonResponse {

    @JsonProperty("Users")
    public ImmutableList<User> users = ImmutableList.of();

}

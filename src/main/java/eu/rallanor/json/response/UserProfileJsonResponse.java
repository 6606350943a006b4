/*
 * Adds the profile_info object as a UserProfile to Status and Text, and it is null when absent.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.data.UserProfile;

public class UserProfileJsonResponse extends JsonResponse {

    private static final long serialVersionUID = -7689301219285142108L;

    @JsonProperty("profile_info")
    public UserProfile profile;
}

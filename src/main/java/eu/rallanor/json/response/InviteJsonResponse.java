/*
 * Adds a single invite object to the Status and Text fields, and it is null when absent.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.data.Invite;

public class InviteJsonResponse extends JsonResponse {

    private static final long serialVersionUID = -8978598744615431211L;

    @JsonProperty("invite")
    public Invite invite;
}

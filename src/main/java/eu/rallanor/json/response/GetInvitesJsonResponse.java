/*
 * Holds the received and sent invite lists on top of Status and Text. Reading is delegated to
 * GetInvitesJsonResponseDeserializer instead of Jackson's default field mapping.
 */
package eu.rallanor.json.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableList;

import eu.rallanor.data.Invite;
import eu.rallanor.json.deserializers.GetInvitesJsonResponseDeserializer;

@JsonDeserialize(using=GetInvitesJsonResponseDeserializer.class)
public class GetInvitesJsonResponse extends JsonResponse {

    private static final long serialVersionUID = 8844953569650714821L;

    @JsonProperty("received")
    public ImmutableList<Invite> received;

    @JsonProperty("sent")
    public ImmutableList<Invite> sent;

}

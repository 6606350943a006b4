package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the server has signaled that a given user has sent a
 * message.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewMessageMessage extends GcmMessage
{
    @JsonProperty("username")
    public String username;

    /**
     * Boxed so a missing "device_id" reads as null rather than zero.
     */
    @JsonProperty("device_id")
    public Integer deviceId;

    @JsonProperty("message")
    public String message;

    public NewMessageMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        // Double dispatch picks the visitor overload for this type.
        visitor.visit(this);
    }
}

package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the server has signaled that there's a new invitation.
 *
 */
public class NewInviteMessage extends GcmMessage
{
    /**
     * The JSON key is "username" but the value is stored as the inviter; null if absent.
     */
    @JsonProperty("username")
    public String inviter;

    public NewInviteMessage()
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

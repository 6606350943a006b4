package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that an application update is available.
 *
 */
public class ApplicationUpdateMessage extends GcmMessage
{
    /**
     * Defaults to false, so a payload without "dev" reads as a non-development update.
     */
    @JsonProperty("dev")
    public boolean devVersion = false;

    public ApplicationUpdateMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        // Double dispatch: the overload chosen is the one taking this concrete type.
        visitor.visit(this);
    }
}

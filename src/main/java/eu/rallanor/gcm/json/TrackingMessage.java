package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that a given user has turned tracking on or off.
 *
 */
public class TrackingMessage extends GcmMessage
{
    /**
     * Primitive, so a missing "switchOn" reads as false, meaning off.
     */
    @JsonProperty("switchOn")
    public boolean switchOn;

    public TrackingMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        visitor.visit(this);
    }
}

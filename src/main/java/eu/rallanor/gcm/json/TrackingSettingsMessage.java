package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that some tracking settings have been modified.
 *
 */
public class TrackingSettingsMessage extends GcmMessage
{
    /**
     * Both settings stay null when absent, so visitors must treat null as unchanged or default.
     */
    @JsonProperty("accuracy")
    public String accuracy;

    @JsonProperty("profile")
    public String profile;

    public TrackingSettingsMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        visitor.visit(this);
    }
}

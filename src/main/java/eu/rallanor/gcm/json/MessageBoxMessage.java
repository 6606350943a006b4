package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message carrying an icon, a title and a text to be shown in a message box.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageBoxMessage extends GcmMessage
{
    /**
     * All three fields stay null when missing from the payload, so visitors must tolerate null.
     */
    @JsonProperty("icon")
    public String icon;

    @JsonProperty("title")
    public String title;

    @JsonProperty("message")
    public String message;

    public MessageBoxMessage()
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

package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the settings of a user were changed.
 *
 */
public class SettingsUpdateMessage extends GcmMessage
{
    public SettingsUpdateMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        // No payload fields; the action value is the whole message.
        visitor.visit(this);
    }
}

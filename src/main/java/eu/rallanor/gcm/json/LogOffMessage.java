package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the server is requesting a log off for this device.
 *
 */
public class LogOffMessage extends GcmMessage
{
    public LogOffMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        // Carries no fields; the action value alone is the whole message.
        visitor.visit(this);
    }
}

package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the server has requested the extra locations to be synced.
 *
 */
public class SyncExtraLocationMessage extends GcmMessage
{
    public SyncExtraLocationMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        // No payload fields; the visitor decides what sync to run.
        visitor.visit(this);
    }
}

package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the server has requested the tasks to be synced.
 *
 */
public class TaskSyncMessage extends GcmMessage
{
    public TaskSyncMessage()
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

package eu.rallanor.gcm.json;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that a task reorder has completed.
 *
 */
public class TaskReorderFinished extends GcmMessage
{
    public TaskReorderFinished()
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

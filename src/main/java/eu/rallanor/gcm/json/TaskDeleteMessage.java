package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that a task was deleted.
 *
 */
public class TaskDeleteMessage extends GcmMessage
{
    /**
     * Boxed so a missing "taskId" reads as null rather than zero.
     */
    @JsonProperty("taskId")
    public Integer id;

    public TaskDeleteMessage()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        visitor.visit(this);
    }
}

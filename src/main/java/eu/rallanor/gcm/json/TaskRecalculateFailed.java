package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

/**
 * A message describing that the recalculation of a task failed.
 *
 */
public class TaskRecalculateFailed extends GcmMessage
{
    /**
     * Boxed so a missing "taskId" reads as null rather than zero.
     */
    @JsonProperty("taskId")
    public Integer id;

    public TaskRecalculateFailed()
    {
        // Nothing to do here.
    }

    @Override
    public void apply(final GcmMessageVisitor visitor)
    {
        visitor.visit(this);
    }
}

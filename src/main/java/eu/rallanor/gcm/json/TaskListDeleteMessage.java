package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.rallanor.gcm.GcmMessageVisitor;

import java.util.List;

/**
 * A message describing that a list of tasks was deleted.
 *
 */
public class TaskListDeleteMessage extends GcmMessage
{
    /**
     * Null when "taskIds" is absent; an empty list is kept as empty.
     */
    @JsonProperty("taskIds")
    public List<Integer> taskIds;

    public TaskListDeleteMessage()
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

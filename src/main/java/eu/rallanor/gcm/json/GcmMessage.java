/*
 * Jackson builds the concrete message from JSON: the "action" property picks the subclass from the
 * list below, and unknown properties are ignored rather than failing the read. Each listed
 * subclass implements apply by calling visitor.visit(this). A handler can therefore dispatch on
 * the message's runtime type without instanceof checks, because the overload chosen depends on the
 * subclass.
 */
package eu.rallanor.gcm.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import eu.rallanor.gcm.GcmMessageVisitable;

/**
 * Base class holding information about a GCM message.
 * The concrete type is chosen by the "action" property.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSubTypes({
    // Action names are matched exactly against the "action" value, so
    // {"action":"task_create","taskId":5} becomes a TaskCreateMessage whose id is 5. Adding a
    // message type means adding a subclass and a line here.
    @JsonSubTypes.Type(name = "new_message", value = NewMessageMessage.class),
    @JsonSubTypes.Type(name = "tracking", value = TrackingMessage.class),
    @JsonSubTypes.Type(name = "tracking_settings", value = TrackingSettingsMessage.class),
    @JsonSubTypes.Type(name = "sync_location", value = SyncLocationMessage.class),
    @JsonSubTypes.Type(name = "sync_extra_location", value = SyncExtraLocationMessage.class),
    @JsonSubTypes.Type(name = "task_create", value = TaskCreateMessage.class),
    @JsonSubTypes.Type(name = "task_update", value = TaskUpdateMessage.class),
    @JsonSubTypes.Type(name = "task_delete", value = TaskDeleteMessage.class),
    @JsonSubTypes.Type(name = "task_list_delete", value = TaskListDeleteMessage.class),
    @JsonSubTypes.Type(name = "task_sync", value = TaskSyncMessage.class),
    @JsonSubTypes.Type(name = "application_update", value = ApplicationUpdateMessage.class),
    @JsonSubTypes.Type(name = "settings_update", value = SettingsUpdateMessage.class),
    @JsonSubTypes.Type(name = "log_off", value = LogOffMessage.class),
    @JsonSubTypes.Type(name = "new_invite", value = NewInviteMessage.class),
    @JsonSubTypes.Type(name = "send_report", value = SendReportMessage.class),
    @JsonSubTypes.Type(name = "task_recalc", value = TaskRecalculated.class),
    @JsonSubTypes.Type(name = "task_recalc_fail", value = TaskRecalculateFailed.class),
    @JsonSubTypes.Type(name = "task_reorder", value = TaskReorderStarted.class),
    @JsonSubTypes.Type(name = "task_reorder_complete", value = TaskReorderFinished.class),
    @JsonSubTypes.Type(name = "message_box", value = MessageBoxMessage.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "action", include = JsonTypeInfo.As.PROPERTY)
public abstract class GcmMessage implements GcmMessageVisitable
{
    // The class is abstract, so Jackson never creates it directly; it creates the subclass chosen
    // by "action".
    public GcmMessage()
    {
    }
}

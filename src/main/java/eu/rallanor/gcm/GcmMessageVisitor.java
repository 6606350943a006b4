package eu.rallanor.gcm;

import eu.rallanor.gcm.json.ApplicationUpdateMessage;
import eu.rallanor.gcm.json.LogOffMessage;
import eu.rallanor.gcm.json.MessageBoxMessage;
import eu.rallanor.gcm.json.NewInviteMessage;
import eu.rallanor.gcm.json.NewMessageMessage;
import eu.rallanor.gcm.json.SendReportMessage;
import eu.rallanor.gcm.json.SettingsUpdateMessage;
import eu.rallanor.gcm.json.SyncExtraLocationMessage;
import eu.rallanor.gcm.json.SyncLocationMessage;
import eu.rallanor.gcm.json.TaskCreateMessage;
import eu.rallanor.gcm.json.TaskDeleteMessage;
import eu.rallanor.gcm.json.TaskListDeleteMessage;
import eu.rallanor.gcm.json.TaskRecalculateFailed;
import eu.rallanor.gcm.json.TaskRecalculated;
import eu.rallanor.gcm.json.TaskReorderFinished;
import eu.rallanor.gcm.json.TaskReorderStarted;
import eu.rallanor.gcm.json.TaskSyncMessage;
import eu.rallanor.gcm.json.TaskUpdateMessage;
import eu.rallanor.gcm.json.TrackingMessage;
import eu.rallanor.gcm.json.TrackingSettingsMessage;

/**
 * One method per message type; adding a type needs an overload here and in GcmIntentService, or
 * apply will not compile.
 */
public interface GcmMessageVisitor {
	void visit(ApplicationUpdateMessage msg);
	void visit(LogOffMessage msg);
	void visit(NewInviteMessage msg);
	void visit(NewMessageMessage msg);
	void visit(SendReportMessage msg);
	void visit(SettingsUpdateMessage msg);
	void visit(SyncExtraLocationMessage msg);
	void visit(SyncLocationMessage msg);
	void visit(TaskCreateMessage msg);
	void visit(TaskDeleteMessage msg);
	void visit(TaskListDeleteMessage msg);
	void visit(TaskSyncMessage msg);
	void visit(TaskUpdateMessage msg);
	void visit(TrackingMessage msg);
	void visit(TrackingSettingsMessage msg);
	void visit(TaskRecalculated message);
	void visit(TaskRecalculateFailed message);
	void visit(TaskReorderStarted message);
	void visit(TaskReorderFinished message);
	void visit(MessageBoxMessage message);
}

/*
 * Message visitor that resolves the tasks named by incoming task messages. Create, delete, update
 * and recalculated messages each look up one task by id into a single-task slot. A task-list
 * delete replaces a list with the tasks for all of its ids, and every other message is ignored. A
 * caller visits a message, then reads getTask or getTasks. Both keep their values across visits
 * until a message of the matching kind overwrites them.
 */
package eu.rallanor.widget;

import android.util.Log;

import com.google.common.collect.Lists;

import eu.rallanor.gcm.GcmMessageVisitor;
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
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TaskExtractorVisitor implements GcmMessageVisitor {
	private static final String	TAG		= "";

	@Bean
	TaskDataSource				mTaskDataSource;

	private Task				mTask	= null;
	private final List<Task>	mTasks	= Lists.newArrayList();

	/**
	 * Returns null when the lookup throws IOException, so a failed read leaves getTask returning
	 * null after the visit.
	 */
	private Task getById(Integer taskId) {
		try {
			return mTaskDataSource.getByTaskId(taskId);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
			return null;
		}
	}

	@Override
	public void visit(TaskCreateMessage msg) {
		mTask = getById(msg.id);
	}

	@Override
	public void visit(TaskDeleteMessage msg) {
		mTask = getById(msg.id);
	}

	@Override
	public void visit(TaskListDeleteMessage msg) {
		try {
			// The list is cleared before the fetch, so if getByTaskIds throws, it stays empty
			// rather than keeping the previous message's tasks.
			mTasks.clear();
			mTasks.addAll(mTaskDataSource.getByTaskIds(msg.taskIds));
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
	}

	@Override
	public void visit(NewMessageMessage msg) {
	}

	@Override
	public void visit(TaskUpdateMessage msg) {
		mTask = getById(msg.id);
	}

	@Override
	public void visit(ApplicationUpdateMessage msg) {
	}

	@Override
	public void visit(TrackingMessage msg) {
	}

	@Override
	public void visit(TrackingSettingsMessage msg) {
	}

	@Override
	public void visit(LogOffMessage msg) {
	}

	@Override
	public void visit(SyncLocationMessage msg) {
	}

	@Override
	public void visit(NewInviteMessage msg) {
	}

	@Override
	public void visit(TaskSyncMessage msg) {
	}

	/**
	 * Can still hold the task from an earlier message if the last visit was to an ignored message
	 * type.
	 */
	public Task getTask() {
		return mTask;
	}

	/**
	 * Returns the live list, which the next task-list delete clears and refills.
	 */
	public List<Task> getTasks() {
		return mTasks;
	}

	@Override
	public void visit(TaskReorderStarted msg) {
	}

	@Override
	public void visit(TaskReorderFinished msg) {
	}

	@Override
	public void visit(TaskRecalculateFailed msg) {
	}

	@Override
	public void visit(TaskRecalculated msg) {
		mTask = getById(msg.id);
	}

	@Override
	public void visit(MessageBoxMessage msg) {
	}

	@Override
	public void visit(SettingsUpdateMessage msg) {
	}

	@Override
	public void visit(SyncExtraLocationMessage msg) {
	}

	@Override
	public void visit(SendReportMessage msg) {
	}

}

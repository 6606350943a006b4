/*
 * A list row that renders one task: its templated name, a background tint chosen from the custom
 * icon name or progress, the icon bitmap, a status view and a colored time bar. The bound task is
 * kept in the view's tag. Each status button reads it back, checks that its target status is an
 * allowed next status, and posts a status-change request on the default EventBus. The comment
 * button instead opens an attribute dialog for keys taken from the current user's settings. Views,
 * colors and beans are assigned by the generated subclass.
 */
package eu.rallanor.task.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.Utils;

import java.util.HashSet;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

@EViewGroup(R.layout.task_list_item_cleanr)
public class CleanRTaskListItem extends LinearLayout implements TaskListItem{

	@ViewById(R.id.name)
	TextView nameTextView;
	@ViewById(R.id.taskStatusView)
	TaskStatusView mTaskStatusView;
	@ViewById(R.id.timeBar)
	View timeBarView;
	@ViewById(R.id.completeButton)
	TextView mCompleteButton;
	@ViewById(R.id.startButton)
	TextView mStartButton;
	@ViewById(R.id.stopButton)
	TextView mStopButton;
	@ViewById(R.id.problemButton)
	TextView mProblemButton;
	@ViewById(R.id.commentButton)
	ImageButton mCommentButton;
	@ViewById(R.id.imageView1)
	ImageView mImageView;
	@Bean
	StatusGroupManager mManager;
	@Bean
	UserTimeZone mUserTimeZone;
	@Bean
	UserSettingsManager mUserSettingsManager;

	@ColorRes(R.color.dark_grey_text)
	int darkGray;

	@ColorRes(android.R.color.transparent)
	int transparent;

	TaskTemplateGenerator mTaskNameGenerator;
	StatusChangeDialogManager mStatusChangeDialogManager;

	/**
	 * The row itself is neither focusable nor clickable; only its buttons respond to taps.
	 */
	public CleanRTaskListItem(final Context context, final TaskTemplateGenerator taskNameGenerator, final StatusChangeDialogManager statusChangeDialogManager) {
		super(context);
		setFocusable(false);
		setClickable(false);
		this.mTaskNameGenerator = taskNameGenerator;
		this.mStatusChangeDialogManager = statusChangeDialogManager;
	}

	@Override
	public void bind(final Task task, final boolean activeTask) {
		// The click handlers read the task back from the tag, so they act on the task most
		// recently bound.
		setTag(task);

		nameTextView.setText(Html.fromHtml(mTaskNameGenerator.getName(task)));

		final long elapsedTime = task.getElapsedTime();

		final boolean processing = mManager.isProcessing(task);

		final String customIconName = Strings.nullToEmpty(mTaskNameGenerator.getCustomIconName(task));

		// The checks are ordered: "key_vip" is tested first because it also contains "key" and
		// "vip". So "icon_key_vip" gets half-transparent red and "icon_key" purple. Any icon match
		// wins over the in-progress gray.
		int backgroundColor = transparent;

		// Background color by priority icon, else gray while in progress
		if (customIconName.contains("key_vip")) {
			backgroundColor = Color.argb(128, 255, 0, 0);
		} else if (customIconName.contains("warning")) {
			backgroundColor = Color.argb(128, 205, 217, 11);
		} else if (customIconName.contains("key")) {
			backgroundColor = Color.argb(128, 116, 0, 191);
		} else if (customIconName.contains("vip")) {
			backgroundColor = Color.argb(128, 255, 0, 0);
		} else if (elapsedTime > 0 || processing) {
			backgroundColor = darkGray;
		}
		setBackgroundColor(backgroundColor);

		// An empty icon name clears the image, so a row bound again does not keep the previous
		// task's icon.
		if (!Strings.isNullOrEmpty(customIconName)) {
			mImageView.setImageBitmap(Utils.getBitmap(getContext(), customIconName));
		} else {
			mImageView.setImageBitmap(null);
		}

		mTaskStatusView.bind(task, false, processing);

		// The "#" is added here, so getTimeColor must return bare hex digits; parseColor throws on
		// a string it cannot parse.
		timeBarView.setBackgroundColor(Color.parseColor("#" + task.getTimeColor(mUserTimeZone)));

		// Complete, problem and comment show only for tasks with a non-zero local parent id. Start
		// and stop visibility is left as the layout sets it.
		if (task.localParentId == 0) {
			mCompleteButton.setVisibility(GONE);
			mProblemButton.setVisibility(GONE);
			mCommentButton.setVisibility(GONE);
		} else {
			mCompleteButton.setVisibility(VISIBLE);
			mProblemButton.setVisibility(VISIBLE);
			mCommentButton.setVisibility(VISIBLE);
		}
	}

	/**
	 * This row does not track selection listeners; both listener methods do nothing.
	 */
	@Override
	public void addTaskSelectionChangeListener(TaskSelectionChangeListener taskSelectionChangeListener) {

	}

	@Override
	public void removeTaskValueChangeListener(TaskSelectionChangeListener taskSelectionChangeListener) {

	}

	@Override
	public View getView() {
		return this;
	}

	@Click(R.id.completeButton)
	void onCompleteClick() {
		final Task task = (Task) getTag();
		// Completing needs a final status that the manager also lists among the next statuses
		// allowed with the true flag; the event carries that flag too.
		final Integer condition = mManager.getFinalStatus(task);
		if (condition != null && mManager.getNextStatuses(task, true).contains(condition)) {
			EventBus.getDefault().post(new TaskStatusChangeRequestEvent(task, condition, true));
		}
	}

	@Click(R.id.startButton)
	void onStartClick() {
		final Task task = (Task) getTag();
		final Integer condition = mManager.getNextProcessingStatusWithNull(task);
		if (condition != null && mManager.getNextStatuses(task, false).contains(condition)) {
			EventBus.getDefault().post(new TaskStatusChangeRequestEvent(task, condition));
		}
	}

	@Click(R.id.problemButton)
	void onProblemClick() {
		final Task task = (Task) getTag();
		// The status code here is fixed; the request is posted only when that code is an allowed
		// next status.
		final Integer condition = 5;
		if (mManager.getNextStatuses(task, false).contains(condition)) {
			EventBus.getDefault().post(new TaskStatusChangeRequestEvent(task, condition));
		}
	}

	@Click(R.id.stopButton)
	void onStopClick() {
		final Task task = (Task) getTag();
		final Integer condition = 2;
		if (mManager.getNextStatuses(task, false).contains(condition)) {
			EventBus.getDefault().post(new TaskStatusChangeRequestEvent(task, condition));
		}
	}

	@Click(R.id.commentButton)
	void onCommentClick() {
		final Task task = (Task) getTag();

		final Settings userSettings = mUserSettingsManager.getCurrentUserSettings();

		// Without current user settings no dialog is opened.
		if (userSettings == null) {
			return;
		}

		final Set<String> attributeKeys = new HashSet<String>();

		// Keys are comma-separated, trimmed and deduplicated by the set, so "a, b,a" gives {a, b};
		// an empty string yields one empty key.
		attributeKeys.addAll(Splitter.on(",").trimResults().splitToList(userSettings.userSettings.taskSettings.commentButtonAttributes));

		// The cast requires the row's context to be a FragmentActivity; any other context throws
		// ClassCastException.
		mStatusChangeDialogManager.queryAttributeValues((FragmentActivity) getContext(), task, attributeKeys, null);
	}

}

package eu.rallanor.task.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.events.HomeButtonPressedEvent;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.task.TaskActivity;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.adapters.TaskStatusAdapter;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.task.invoice.InvoiceActivity_;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.MenuUtils;
import eu.cyvevel.utils.DialogUtils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

/**
 * Read-only view of one task. Only the status (a change request) and the comment (saved on back)
 * can be changed here; the menu opens the editor, the photos and the invoice.
 */
@EFragment(R.layout.task_details)
@OptionsMenu(R.menu.task_details_menu)
public class TaskDetailsFragment extends Fragment implements OnBackPressable {

	public static final String TAG = "TaskDetailsFragment";

	private final String mDateFormat = "YYYY.MM.DD hh:mm";

	@FragmentArg
	long taskId;

	/**
	 * Opens the task's photos straight away.
	 */
	@FragmentArg
	boolean photo;

	@ViewById(R.id.name)
	TextView name;
	@ViewById(R.id.description)
	TextView description;
	@ViewById(R.id.task_time)
	TextView time;
	@ViewById(R.id.date_from)
	TextView dateFrom;
	@ViewById(R.id.date_to)
	TextView dateTo;
	@ViewById(R.id.executor)
	TextView executor;
	@ViewById(R.id.priority)
	TextView priority;
	@ViewById(R.id.status)
	Spinner status;
	@ViewById(R.id.task_comment)
	EditText comment;
	@ViewById(R.id.object_name)
	TextView objectName;

	@StringRes(R.string.hours_short)
	String hours;
	@StringRes(R.string.minutes_short)
	String minutes;
	@StringRes(R.string.seconds_short)
	String seconds;

	@Bean
	TaskManager mTaskManager;
	@Bean
	TaskStatusAdapter mStatusAdapter;
	@Bean
	StatusGroupManager mManager;
	@Bean
	UserSettingsManager mSettingsManager;
	@Bean
	TaskDataSource mTaskDataSource;
	@Bean
	AccessManager mAccessManager;
	@Bean
	TaskTemplateGenerator mTaskTemplateGenerator;

	@OptionsMenuItem(R.id.editTask)
	MenuItem mEditTask;
	@OptionsMenuItem(R.id.invoice)
	MenuItem mInvoiceMenuItem;
	@OptionsMenuItem(R.id.addPhoto)
	MenuItem mAddPhotoMenuItem;

	/**
	 * The comment was edited and is not saved yet.
	 */
	@InstanceState
	boolean mChanged;

	/**
	 * The photos were already opened for the photo argument.
	 */
	@InstanceState
	boolean mPhotoShown;

	Task mTask;

	private WeakReference<Dialog> mDialog;

	@AfterViews
	void init() {
		status.setAdapter(mStatusAdapter);
		status.setEnabled(mAccessManager.can("task/change_status"));
		refreshTask();
		if (photo && !mPhotoShown) {
			mPhotoShown = true;
			onListPhotoClick();
		}
	}

	/**
	 * Reloads the task and shows it again; an unsaved comment is kept.
	 */
	public void refreshTask() {
		try {
			mTask = mTaskDataSource.getById(taskId);
		} catch (IOException e) {
			Log.e(TAG, "Error loading task", e);
			showError(e.getMessage());
			return;
		}
		name.setText(mTaskTemplateGenerator.getName(mTask));
		description.setText(mTask.getDescription());
		time.setText(mTask.getPrognosedHours() + " " + hours + " " + mTask.getPrognosedMinutes() + " " + minutes + " "
				+ mTask.getPrognosedSeconds() + " " + seconds);
		dateFrom.setText(formatDate(mTask.getFromDate()));
		dateTo.setText(formatDate(mTask.getToDate()));
		executor.setText(mTask.getUsername());
		priority.setText(mTask.getPriority() == null ? "0" : mTask.getPriority().toString());
		objectName.setText(mTask.getTarget().isEmpty() ? "" : mTask.getTarget().get(0).name);
		if (mChanged) {
			mTask.setComment(comment.getText().toString());
		} else {
			comment.setText(mTask.getComment());
		}
		// The adapter holds the current status first and then the statuses it may change to.
		mTaskManager.updateAdapter(mTask, mStatusAdapter);
		status.setSelection(0);
	}

	private String formatDate(String pDate) {
		return DateTime.isParseable(pDate) ? new DateTime(pDate).format(mDateFormat) : Strings.nullToEmpty(pDate);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		boolean can = mAccessManager.can("task/bulk_update");
		for (MenuItem menuItem : Arrays.asList(mEditTask, mAddPhotoMenuItem)) {
			menuItem.setEnabled(can);
			MenuUtils.updateMenuItemIcon(menuItem);
		}
	}

	/**
	 * The current status (selected on every load) changes nothing; another one is requested from
	 * the activity, which asks and saves.
	 */
	@ItemSelect(R.id.status)
	void onStatusSelect(boolean selected, Status pStatus) {
		if (selected && pStatus != null && mTask != null && !pStatus.id.equals(mTask.getStatus())) {
			EventBus.getDefault().post(new TaskStatusChangeRequestEvent(mTask, pStatus.id));
		}
	}

	@TextChange(R.id.task_comment)
	void onCommentChange(CharSequence text) {
		// Showing the stored comment fires this too; only a different text marks a change.
		if (mTask != null && !text.toString().equals(Strings.nullToEmpty(mTask.getComment()))) {
			mTask.setComment(text.toString());
			mChanged = true;
		}
	}

	@OptionsItem(R.id.addPhoto)
	void onAddPhotoClick() {
		((TaskActivity) getActivity()).switchTo(TaskPhotoFragment_.builder().taskId(taskId).addPhoto(true).build(),
				TaskPhotoFragment.TAG, true);
	}

	@OptionsItem(R.id.listPhoto)
	void onListPhotoClick() {
		((TaskActivity) getActivity()).switchTo(TaskPhotoFragment_.builder().taskId(taskId).build(),
				TaskPhotoFragment.TAG, true);
	}

	@OptionsItem(R.id.editTask)
	void onEditTaskClick() {
		((TaskActivity) getActivity()).openDetails(mTask, false);
	}

	@OptionsItem(R.id.invoice)
	void showInvoice() {
		InvoiceActivity_.intent(getActivity()).taskId(taskId).start();
	}

	@OptionsItem(android.R.id.home)
	void home() {
		EventBus.getDefault().post(new HomeButtonPressedEvent());
	}

	@UiThread
	void showError(String error) {
		if (!Strings.isNullOrEmpty(error)) {
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(getActivity(), error));
		}
	}

	@Background
	void performSave() {
		try {
			mTaskManager.saveTask(mTask);
			mChanged = false;
		} catch (IOException e) {
			Log.e(TAG, "Error saving task", e);
			showError(e.getMessage());
		}
	}

	/**
	 * An edited comment is saved on the way back.
	 */
	@Override
	public boolean onBackPressed() {
		if (mChanged) {
			performSave();
		}
		return true;
	}

	@Override
	public void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}
}

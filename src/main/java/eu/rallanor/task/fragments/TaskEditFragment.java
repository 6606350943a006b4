/*
 * Edits one task through two copies of it: mTask, the working copy that the tabs change, and
 * mOriginalTask, the snapshot that save compares against and cancel restores. Once the views
 * exist, init fills defaults into the task (dates, parent, default target, name, logged-in user
 * and default type), builds the two action-bar tabs and registers on the EventBus. Selecting a tab
 * swaps a details or photo child into R.id.container. On save, an unchanged task just closes, a
 * changed status becomes a TaskStatusChangeRequestEvent, and any other change is saved in the
 * background. A TaskStatusChangedEvent copies fields from its task into mTask and saves again if
 * mTask still differs. close either finishes the activity or pops the back stack.
 */
package eu.rallanor.task.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.access.UserRoles;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.ValuesDataSource;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.TaskDeleteRequestEvent;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.task.event.TaskStatusChangedEvent;
import eu.rallanor.task.event.TaskUpdatedEvent;
import eu.rallanor.task.event.TaskValidationEvent;
import eu.rallanor.user.User;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MenuUtils;
import eu.cyvevel.utils.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;

@OptionsMenu(R.menu.task_edit_menu)
@EFragment(R.layout.task_edit_fragment)
public class TaskEditFragment extends Fragment implements ActionBar.TabListener, OnBackPressable {

	public static final String TAG = TaskEditFragment.class.getName();

	public static final String DETAILS_TAG = TaskEditFragment.class.getName() + "_DETAILS";

	@StringRes(R.string.task_name_error)
	String task_name_error;

	@Bean
	UserTimeZone mUserTimeZone;

	/**
	 * Working copy that is passed to the details tab and kept across recreation.
	 */
	@InstanceState
	Task mTask = new Task();

	/**
	 * Snapshot that onSaveClick compares against and onCancelClick copies back into mTask; setTask
	 * rebuilds it from the given task.
	 */
	@InstanceState
	Task mOriginalTask = new Task();

	@InstanceState
	Values mValues;

	@Bean
	TaskManager mTaskManager;

	@Bean
	MapPostDataLoader mLoader;

	@Bean
	StatusGroupManager mManager;

	@Bean
	UserManager mUserManager;

	@Bean
	AccessManager mAccessManager;

	@Bean
	UserSettingsManager mSettingsManager;

	@Bean
	TableManager mTableManager;

	@Bean
	ValuesDataSource mValuesDataSource;

	@Bean
	TaskDataSource mTaskDataSource;

	@OptionsMenuItem(R.id.save)
	MenuItem mSaveItem;

	@OptionsMenuItem(R.id.delete)
	MenuItem mDeleteItem;

	@InstanceState
	int mSelectedTab = 0;

	/**
	 * A parent id of 0 means no parent, and init applies both parent ids only when mParentId is
	 * non-zero.
	 */
	@InstanceState
	public Long mLocalParentId = 0L;
	@InstanceState
	public Integer mParentId = 0;

	/**
	 * When non-null, init makes this the task's only target and gives it mSelectDefaultTargetName
	 * as its name.
	 */
	@InstanceState
	public Integer mSelectDefaultTargetId;

	@InstanceState
	public String mSelectDefaultTargetName;

	@InstanceState
	public String mDefaultTaskName;

	@InstanceState
	ImmutableList<User> usrsAndRoles;

	@Bean
	UserRoles mUsersAndRoles;

	/**
	 * Set when the pictures tab is selected; onSaveClick saves its task before the main task.
	 */
	TaskPhotoFragment mActivePhotoAct;

	public Activity context;
	// Set while a background load is running
	boolean loading = true;

	private WeakReference<Dialog> mDialog;

	@Bean
	MapObjectDataSource mObjectDataSource;

	/**
	 * Both tasks get default dates here, and for a new task init sets them again using the user's
	 * time zone once the views exist.
	 */
	public TaskEditFragment() {
		super();
		mTask.setDefaultDates();
		mOriginalTask.setDefaultDates();
		mValues = new Values();
	}

	/**
	 * Passed to the details tab; onEventAsync turns its entries into mTask's target ids with
	 * MapObject.ID_EXTRACTOR.
	 */
	private final Set<MapObject> mSelectedTargets = new HashSet<>();

	/**
	 * Runs off the UI thread through the subclass and stores the users in usrsAndRoles, which is
	 * kept in instance state.
	 */
	@Background
	void getUsersAndRoles()
	{
		loading = true;

		usrsAndRoles = mUsersAndRoles.getUsers();

		loading = false;
	}

	@Background
	void getTasTarget(String newId)
	{
		loading = true;

		// Any failure from getObjNew is dropped, so loading is still reset to false afterwards.
		try {
			mLoader.getObjNew(newId);
		} catch (Exception e) {

		}

		loading = false;

	}

	@AfterViews
	void init() {
		try {
			// Only a new task (localId -1) gets the default dates; an edited task keeps its own.
			if (mTask.localId == -1L) {
				mTask.setDefaultDatesCustomTimeZone(mUserTimeZone);
				mOriginalTask.setDefaultDatesCustomTimeZone(mUserTimeZone);
			}

			// The parent is copied only for a non-zero id, so a task with no parent keeps its own
			// parent fields.
			if(mParentId != 0)
			{
				mTask.setParentId(mParentId);
				mTask.localParentId = mLocalParentId;
			}


			if (mSelectDefaultTargetId != null) {
				// The id is stored as text, so id 42 becomes the single-entry list ["42"], and a
				// matching TaskObject supplies the target's display name.
				mTask.setTargetId(Collections.singletonList(mSelectDefaultTargetId
						.toString()));
				TaskObject taskObject = new TaskObject();
				taskObject.id = mSelectDefaultTargetId;
				taskObject.name = mSelectDefaultTargetName;
				mTask.setTarget(Lists.newArrayList(taskObject));
			}

			if (mDefaultTaskName != null) {
				mTask.setName(mDefaultTaskName);
			}

			// A missing or negative user id is replaced by the logged-in user's id in both copies,
			// so both copies start from the same value.
			if (mTask.getUserId() == null || mTask.getUserId() < 0) {
				eu.rallanor.dao.User loggedInUser = mUserManager.getLoggedInUser();
				mTask.setUserId(Long.valueOf(loggedInUser.getUserId()).intValue());
				mOriginalTask.setUserId(mTask.getUserId());
				// The user's default task type applies only to a new task, and only when settings
				// exist for that user.
				if (mTask.localId == -1L) {
					Settings settings = mSettingsManager.getSettings(String
							.valueOf(loggedInUser.getUserId()));
					if (settings != null) {
						int defType = settings.userSettings.programSettings.defaultTaskType;
						mTask.setTypeId(defType);
						mOriginalTask.setTypeId(defType);
					}
				}
			}

			setupActionBar();

			// init runs after every view creation, so the check keeps this fragment from being
			// registered on the EventBus a second time.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
		// Runs even when setup above threw; the permission check inside still decides the final
		// state.
		setSaveButtonEnabled(true);
	}

	void setupActionBar() {
		ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// Old tabs are cleared first, so repeated init calls do not stack up duplicate tabs.
		bar.removeAllTabs();
		// An id of -1 marks a task that has not been saved yet, which gets the create title.
		if (mTask.getId().equals(-1)) {
			bar.setTitle(R.string.task_create);
		} else {
			bar.setTitle(R.string.task_edit);
		}
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);

		int selectedTab = mSelectedTab;

		List<ActionBar.Tab> tabs = Lists.newArrayList();

		ActionBar.Tab tab = bar.newTab().setText(R.string.task).setTabListener(this);
		bar.addTab(tab);
		tabs.add(tab);

		tab = bar.newTab().setText(R.string.pictures).setTabListener(this);
		bar.addTab(tab);
		tabs.add(tab);

		// The restored index is reselected only while it is in range: 0 or 1 with two tabs.
		// Selecting it calls onTabSelected.
		if (selectedTab < tabs.size()) {
			bar.selectTab(tabs.get(selectedTab));
		}
	}

	@OptionsItem(android.R.id.home)
	void home()
	{
		this.getActivity().onBackPressed();
	}

	@UiThread
	void setSaveButtonEnabled(boolean enabled) {
		if (mSaveItem != null) {
			// Save is enabled only when the caller allows it and the user also holds the
			// "task/bulk_update" permission.
			mSaveItem.setEnabled(mAccessManager.can("task/bulk_update") && enabled);
			MenuUtils.updateMenuItemIcon(mSaveItem);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (mTask != null) {
			setSaveButtonEnabled(!Strings.isNullOrEmpty(mTask.getName()));

			if (mUserManager.isKlasDeil()) {
				mDeleteItem.setEnabled(false);
			}
			// Delete is enabled for users holding either listed role, or when the logged-in user
			// created the task.
			mDeleteItem.setEnabled(mUsersAndRoles.isUserAmong(Arrays.asList("Admin",
					"KDL Field Manager")) || mTask.getCreatedUserId().intValue() == mUserManager.getLoggedInUser().getUserId());
			MenuUtils.updateMenuItemIcon(mDeleteItem);
		} else {
			setSaveButtonEnabled(false);
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in init.
		EventBus.getDefault().unregister(this);
		if (mSaveItem != null) {
			mSaveItem.getIcon().setAlpha(255);
		}

		try {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			// Pending transactions run first, so the child currently in R.id.container is found
			// and removed.
			manager.executePendingTransactions();

			Fragment fragment = manager.findFragmentById(R.id.container);
			if (fragment != null) {
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.remove(fragment);
				transaction.commit();
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error", e);
		}
	}

	public void onEventMainThread(TaskValidationEvent event) {
		setSaveButtonEnabled(event.isValid());
	}

	/**
	 * Runs on an EventBus background thread. close is queued to the UI thread, fields from the
	 * event's task are copied into mTask, targets are rebuilt from mSelectedTargets, and a save
	 * follows only if the properties still differ.
	 */
	public void onEventAsync(TaskStatusChangedEvent event) {
		close();
		try {
			mTask.setId(event.getTask().getId());
			mTask.setUserId(event.getTask().getUserId());
			mTask.setUsername(event.getTask().getUsername());
			mTask.setElapsedTime(event.getTask().getElapsedTime());
			mTask.setUpdatedDate(event.getTask().getUpdatedDate());
			mTask.setTargetId(Lists.newArrayList(Collections2.transform(mSelectedTargets,
					MapObject.ID_EXTRACTOR)));
			mTask.setStatus(event.getTask().getStatus());
			if (!mTask.equalsProperties(event.getTask())) {
				performSave();
			}
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}

	/**
	 * Values are saved before the task, and an exception from either stops the method before
	 * TaskUpdatedEvent is posted; callers show the exception's message.
	 */
	void performSave() throws Exception {
		mValuesDataSource.save(mValues, true);
		mTaskManager.saveTask(mTask, true);
		EventBus.getDefault().post(new TaskUpdatedEvent(Lists.newArrayList(mTask)));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Stored so that setupActionBar can reselect the same tab after recreation.
		mSelectedTab = tab.getPosition();
		FragmentTransaction transaction = ft;
		Fragment fragment = null;
		String tag = "";
		// Position 0 builds the details tab on the shared mTask, mValues and targets; position 1
		// builds the photo tab for mTask.localId.
		switch (tab.getPosition()) {
		case 0:
			TaskEditDetailsFragment detailsFragment = TaskEditDetailsFragment_.builder().build();
			detailsFragment.setSelectedTargets(mSelectedTargets);
			detailsFragment.setParameters(mTask, mValues);
			fragment = detailsFragment;
			tag = TaskEditDetailsFragment.class.getSimpleName();
			break;
		case 1:
			TaskPhotoFragment photoFragment = TaskPhotoFragment_.builder().taskId(mTask.localId)
					.build();
			fragment = photoFragment;
			tag = TaskPhotoFragment.class.getSimpleName();

			mActivePhotoAct = photoFragment;
			break;
		default:
			break;
		}
		if (fragment != null) {
			// The replace is added to the transaction the action bar supplies, and the framework
			// commits it after this callback.
			transaction = transaction
					.setCustomAnimations(R.anim.enter_right, R.anim.exit_left, R.anim.pop_enter,
							R.anim.pop_exit).replace(R.id.container, fragment, tag);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@OptionsItem(R.id.save)
	void onSaveClick() {
		// The photo tab's task is saved first, whichever branch follows.
		if(mActivePhotoAct != null)
			mActivePhotoAct.performSave(mActivePhotoAct.mTask);

		// With no change in properties or targets, save acts as cancel: mTask is restored from the
		// snapshot and the screen closes.
		if (mOriginalTask.equalsProperties(mTask)
				&& mOriginalTask.getTarget().equals(mTask.getTarget())) {
			onCancelClick();
		} else if (!Strings.isNullOrEmpty(mTask.getName())) {

			// The request below is built from mOriginalTask, so it needs the new name copied in
			// first.
			mOriginalTask.setName(mTask.getName());
			// A changed status goes through a request event, for example original status 1 and
			// edited status 3 posts a request for 3 about the original task. Otherwise the save
			// runs in the background and the screen closes without waiting for it.
			if (!mOriginalTask.getStatus().equals(mTask.getStatus())) {
				EventBus.getDefault().post(
						new TaskStatusChangeRequestEvent(mOriginalTask, mTask.getStatus().intValue()));
			} else {
				saveAsync();
				close();
			}
		} else {
			showError(task_name_error);
		}
	}

	@OptionsItem(R.id.delete)
	void onDeleteClick() {
		EventBus.getDefault()
				.post(new TaskDeleteRequestEvent(Arrays.asList(mTask), true));
		close();
	}

	@OptionsItem(R.id.cancel)
	void onCancelClick() {
		// Discards the edits by copying the snapshot back into the working task.
		mTask.copy(mOriginalTask);
		close();
	}

	@UiThread
	void showError(String message) {
		FragmentActivity activity = getActivity();
		if (activity != null && !Strings.isNullOrEmpty(message)) {
			// The dialog is held weakly and handed to DialogUtils.destroy in onDestroy.
			mDialog = new WeakReference<>(DialogUtils.showErrorDialog(activity, message));
		}
	}

	@Override
	public void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}

	@Background
	void saveAsync()
	{
		try {
			performSave();
		} catch (Exception e) {
			showError(e.getMessage());
		}
	}

	@UiThread
	void close() {
		try {
			// With an empty back stack the activity is finished; otherwise the top entry is popped
			// and run at once. Any throwable here, such as from a detached fragment, is ignored.
			if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
				getActivity().finish();
			} else {

				getActivity().getSupportFragmentManager().popBackStack();

				getActivity().getSupportFragmentManager().executePendingTransactions();

			}
		} catch (Throwable e) {

		}
	}

	public Task getTask() {
		return mTask;
	}

	/**
	 * mOriginalTask becomes a new Task filled by copy from the given task, which also becomes the
	 * working copy.
	 */
	public void setTask(Task task) {
		mTask = task;
		mOriginalTask = new Task();
		mOriginalTask.copy(mTask);
	}

	@Override
	public boolean onBackPressed() {
		// Returns true on every back press and does nothing else.
		return true;
	}
}

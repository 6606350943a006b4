/*
 * Extends TaskEditFragment and wires its annotations. onCreate looks up each bean, restores saved
 * fields from the Bundle and registers for view-change callbacks, so each onViewCreated ends in
 * init. It inflates the layout and the options menu, routes menu item ids to the handler methods,
 * and saves instance-state fields under their own names. UI-thread methods are posted to the main
 * thread. Background methods run on BackgroundExecutor, and any throwable from them goes to the
 * default uncaught-exception handler. FragmentBuilder_ creates instances and sets their arguments.
 */
package eu.rallanor.task.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.access.UserRoles_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.attributes.ValuesDataSource_;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskEditFragment_
		extends TaskEditFragment
		implements HasViews, OnViewChangedListener
{

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private View contentView_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This fragment's notifier is swapped in so that registerOnViewChangedListener inside
		// init_ attaches to it; the previous notifier is put back afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		// Beans and restored fields are in place before the base onCreate runs.
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView.
		return (contentView_ == null)?null:((T) contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// If the base class supplies no view, the fragment's layout is inflated here without
		// attaching it to the container.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.task_edit_fragment, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		contentView_ = null;
	}

	private void init_(Bundle savedInstanceState) {
		// Needs an attached activity, because every lookup below goes through getActivity.
		task_name_error = getActivity().getResources().getString(R.string.task_name_error);
		mUserTimeZone = UserTimeZone_.getInstance_(getActivity());
		mTaskManager = TaskManager_.getInstance_(getActivity());
		mLoader = MapPostDataLoader_.getInstance_(getActivity());
		mManager = StatusGroupManager_.getInstance_(getActivity());
		mUserManager = UserManager_.getInstance_(getActivity());
		mAccessManager = AccessManager_.getInstance_(getActivity());
		mSettingsManager = UserSettingsManager_.getInstance_(getActivity());
		mTableManager = TableManager_.getInstance_(getActivity());
		mValuesDataSource = ValuesDataSource_.getInstance_(getActivity());
		mTaskDataSource = TaskDataSource_.getInstance_(getActivity());
		mUsersAndRoles = UserRoles_.getInstance_(getActivity());
		mObjectDataSource = MapObjectDataSource_.getInstance_(getActivity());
		// Runs after the bean lookups, and restored tasks replace the ones the constructor created
		// with default dates.
		restoreSavedInstanceState_(savedInstanceState);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Leads to onViewChanged and then init on each view creation.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static TaskEditFragment_.FragmentBuilder_ builder() {
		return new TaskEditFragment_.FragmentBuilder_();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.task_edit_menu, menu);
		// The items are looked up before super, so the base method can enable or disable them.
		mSaveItem = menu.findItem(R.id.save);
		mDeleteItem = menu.findItem(R.id.delete);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				home();
				return true;

			case R.id.save:
				onSaveClick();
				return true;

			case R.id.delete:
				onDeleteClick();
				return true;

			case R.id.cancel:
				onCancelClick();
				return true;

			default:
				break;
		}
		// Any other id falls through to the default Fragment handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each key matches its field name, and restoreSavedInstanceState_ reads back the same
		// keys.
		outState.putParcelable("mTask", mTask);
		outState.putParcelable("mOriginalTask", mOriginalTask);
		outState.putParcelable("mValues", mValues);
		outState.putInt("mSelectedTab", mSelectedTab);
		outState.putSerializable("mLocalParentId", mLocalParentId);
		outState.putSerializable("mParentId", mParentId);
		outState.putSerializable("mSelectDefaultTargetId", mSelectDefaultTargetId);
		outState.putString("mSelectDefaultTargetName", mSelectDefaultTargetName);
		outState.putString("mDefaultTaskName", mDefaultTaskName);
		outState.putSerializable("usrsAndRoles", usrsAndRoles);
	}

	private void restoreSavedInstanceState_(Bundle savedInstanceState) {
		// With no bundle, the values from the field initialisers and the constructor stay.
		if (savedInstanceState == null) {
			return ;
		}
		mTask = savedInstanceState.getParcelable("mTask");
		mOriginalTask = savedInstanceState.getParcelable("mOriginalTask");
		mValues = savedInstanceState.getParcelable("mValues");
		// getInt gives 0 for a missing key, which selects the first tab.
		mSelectedTab = savedInstanceState.getInt("mSelectedTab");
		mLocalParentId = ((Long) savedInstanceState.getSerializable("mLocalParentId"));
		mParentId = ((Integer) savedInstanceState.getSerializable("mParentId"));
		mSelectDefaultTargetId = ((Integer) savedInstanceState.getSerializable("mSelectDefaultTargetId"));
		mSelectDefaultTargetName = savedInstanceState.getString("mSelectDefaultTargetName");
		mDefaultTaskName = savedInstanceState.getString("mDefaultTaskName");
		usrsAndRoles = ((ImmutableList) savedInstanceState.getSerializable("usrsAndRoles"));
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		init();
	}

	@Override
	void setSaveButtonEnabled(final boolean enabled) {
		// Queued on the main thread with no delay, so a call from a background thread is safe for
		// menu changes.
		UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				TaskEditFragment_.super.setSaveButtonEnabled(enabled);
			}
		}, 0L);
	}

	@Override
	void showError(final String message) {
		UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				TaskEditFragment_.super.showError(message);
			}
		}, 0L);
	}

	@Override
	void close() {
		UiThreadExecutor.runTask("", new Runnable() {


			@Override
			public void run() {
				TaskEditFragment_.super.close();
			}
		}, 0L);
	}

	@Override
	void getUsersAndRoles() {
		// Runs the base method on BackgroundExecutor with an empty id, no delay and an empty
		// serial key.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


			@Override
			public void execute() {
				try {
					TaskEditFragment_.super.getUsersAndRoles();
				} catch (Throwable e) {
					// A throwable is passed to the default uncaught-exception handler rather than
					// swallowed.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void getTasTarget(final String id) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


			@Override
			public void execute() {
				try {
					TaskEditFragment_.super.getTasTarget(id);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	void saveAsync() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


			@Override
			public void execute() {
				try {
					TaskEditFragment_.super.saveAsync();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<TaskEditFragment_.FragmentBuilder_, TaskEditFragment>
	{


		@Override
		public TaskEditFragment build() {
			// Each build returns a new TaskEditFragment_ that carries the builder's argument
			// bundle.
			TaskEditFragment_ fragment_ = new TaskEditFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}

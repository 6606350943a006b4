/*
 * Shows a drill-down list of tasks and opens their details, editor, scan and lockbox views in one
 * activity. Navigation is a stack of StackInfo entries, each holding a task local id and the list
 * scroll saved when leaving that level, with a root entry of id 0 pushed at construction. The load
 * job reads the children of the stack top into the mTasks cache in the background and hands them
 * to the visible TaskListFragment through setTasks. Setting mTasks to null and calling loadTasks
 * is the refresh step used by the content observer, EventBus handlers, back navigation and
 * drill-down. Status-change and map events may finish this activity and start TabLayoutActivity_,
 * and barcode scanning loops through IntentIntegrator with mScannedTaskId carried between results.
 */
package eu.rallanor.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.access.UserRoles;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.adapters.ExpandableGroupedObjectListAdapter;
import eu.rallanor.adapters.ExpandableGroupedObjectListAdapter_;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.Column;
import eu.rallanor.attributes.data.Table;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.chunk.TaskTemplater;
import eu.rallanor.dao.DBTaskContentProvider;
import eu.rallanor.dao.User;
import eu.rallanor.data.Settings;
import eu.rallanor.decorators.OkDialogFragment;
import eu.rallanor.decorators.OkDialogFragment_;
import eu.rallanor.events.HomeButtonPressedEvent;
import eu.rallanor.events.HyperionAndWifiRequiredEvent;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.events.ObjectsSelectetedEvent;
import eu.rallanor.fragments.ObjectSelectionFragment;
import eu.rallanor.fragments.ObjectSelectionFragment_;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.barcode.Scanner;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.ShowTasksOnMapEvent;
import eu.rallanor.task.event.TaskAddEvent;
import eu.rallanor.task.event.TaskClickedEvent;
import eu.rallanor.task.event.TaskCreatedEvent;
import eu.rallanor.task.event.TaskDeleteRequestEvent;
import eu.rallanor.task.event.TaskDeletedEvent;
import eu.rallanor.task.event.TaskEditEvent;
import eu.rallanor.task.event.TaskFilterByObjectEvent;
import eu.rallanor.task.event.TaskFilterByObjectResetEvent;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.task.event.TaskStatusChangedEvent;
import eu.rallanor.task.event.TaskUpdatedEvent;
import eu.rallanor.task.fragments.TaskDetailsFragment;
import eu.rallanor.task.fragments.TaskDetailsFragment_;
import eu.rallanor.task.fragments.TaskEditFragment;
import eu.rallanor.task.fragments.TaskEditFragment_;
import eu.rallanor.task.fragments.TaskListFragment;
import eu.rallanor.task.fragments.TaskListFragment_;
import eu.rallanor.task.type.json.TaskType;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.FragmentUtils;
import eu.rallanor.utils.Functions;
import eu.rallanor.utils.ListAdapterProxy;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.UiThread.Propagation;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

/**
 * The layout supplies the R.id.tasks container that every fragment is added to or replaced into;
 * the indeterminate progress window feature is what progress() toggles.
 */
@EActivity(R.layout.tasks)
@WindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
public class TaskActivity extends AppCompatActivity implements OkDialogFragment.OkListener {
	private static final String TAG = TaskActivity.class.getName();

	/**
	 * Shared id of the background load job, so loadTasks can cancel a running load before starting
	 * a new one.
	 */
	public static final String LOAD_TASKS_TASK_ID = "LOAD_TASKS_TASK_ID";

	/**
	 * Request code handed to setTaskStatus; its result comes back through onStatusChange.
	 */
	private static final int STATUS_CHANGE_RESULT = 11113;

	@Bean
	StatusGroupManager mManager;

	/**
	 * When set, passed to the first list fragment and also stops switchTo from adding fragments to
	 * the back stack; openDetails(Long, boolean) reads it on the edit path.
	 */
	@Extra
	Long taskId;

	@Extra
	boolean openInEdit = false;

	/**
	 * When set, the first completed load drills once into this task's localParentId, and the field
	 * is then cleared.
	 */
	@Extra
	Task mTask = null;

	@Extra
	boolean photo = false;

	@Bean
	TaskTemplateGenerator mTaskTemplateGenerator;

	@Bean
	Scanner mScanner;

	/**
	 * Local id of the task being scanned, kept in instance state so it is still known when the
	 * scanner activity returns; 0 after a cancelled scan.
	 */
	@InstanceState
	long mScannedTaskId;

	/**
	 * Task whose children are listed, or null at the root; it is the default parent for new tasks
	 * and the target of TaskEditEvent.
	 */
	@NonConfigurationInstance
	Task mTaskThatIsViewed;

	/**
	 * Navigation stack; the bottom entry has id 0 and stands for the root, so a size above 1 means
	 * the user is inside a task.
	 */
	@NonConfigurationInstance
	Stack<StackInfo> mStack = new Stack<>();

	/**
	 * When present, init opens a prefilled editor instead of the first-screen info dialog.
	 */
	@Extra
	Integer createWithTargetObjId;

	@Extra
	String createWithTargetObjName;

	@Pref
	MapPostPref_ mPrefs;

	/**
	 * Field initializers run before this body, so mStack already exists; the root entry makes the
	 * first load list top-level tasks.
	 */
	public TaskActivity() {
		mStack.push(new StackInfo(0L));

	}

	@Bean
	TaskDataSource mTaskDataSource;

	/**
	 * Shorthand with no descendant list and -1 for both scroll values, the same values load passes
	 * when there is no scroll to restore.
	 */
	void setTasks(List<Task> tasks) {
		setTasks(tasks, null, -1, -1);
	}

	/**
	 * Runs on the UI thread after 500 ms; if the visible fragment is not a TaskListFragment, for
	 * example while details or the editor are shown, the list is not updated.
	 */
	@UiThread(delay = 500)
	void setTasks(List<Task> tasks, List<Task> tasksWithChildren,
			int lastItemIndex, int lastItemTopPixel) {
		Fragment visibleFragment = getVisibleFragment();
		if (visibleFragment instanceof TaskListFragment) {
			((TaskListFragment) visibleFragment).setTasks(tasks,
					tasksWithChildren, mTaskThatIsViewed, lastItemIndex,
					lastItemTopPixel);
		}
	}

	/**
	 * Cached children of the stack top; null means stale, and load reads the data source again
	 * only in that case, otherwise reusing this list.
	 */
	@NonConfigurationInstance
	List<Task> mTasks;

	/**
	 * Filled only for users for whom isKlasDeil is true: all descendants of mTasks.
	 */
	@NonConfigurationInstance
	List<Task> mTasksWithChildren;

	/**
	 * Filled in init; its density scales the menu row size in showTaskMenu.
	 */
	private final DisplayMetrics mMetrics = new DisplayMetrics();

	@SystemService
	NotificationManager mNotificationManager;

	@SystemService
	WindowManager mWindowManager;

	/**
	 * True only when there is no saved state, so init adds the list fragment once and relies on
	 * the FragmentManager to restore it afterwards.
	 */
	boolean mFirstRun = false;
	@Bean
	UserManager mUserManager;

	@Bean
	TableManager mTableManager;

	@Bean
	UserSettingsManager mSettingsManager;

	/**
	 * Main-looper handler, so content observer callbacks run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Held weakly and destroyed in onDestroy; each new info or error dialog replaces the
	 * reference.
	 */
	private WeakReference<Dialog> mDialog;

	@Bean
	UserRoles mUsersAndRoles;

	/**
	 * Set in init from the logged-in user; the long user id is narrowed to int, and both fields
	 * stay null when nobody is logged in.
	 */
	Integer mUserId;

	String mUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mFirstRun = savedInstanceState == null;

		// Priority 1000 puts this subscriber ahead of lower-priority ones, which is what lets
		// onEvent(TaskStatusChangeRequestEvent) cancel delivery to them.
		EventBus.getDefault().register(this, 1000);
		getContentResolver().registerContentObserver(
				DBTaskContentProvider.CONTENT_URI, true, mContentObserver);
		// Progress is shown at once and hidden by delayedProgressOff two seconds later, whether or
		// not loading has finished.
		progress(true);
		delayedProgressOff();

	}

	@Background(delay = 2000)
	void delayedProgressOff() {
		progress(false);
	}

	@Override
	protected void onDestroy() {
		// Teardown mirrors onCreate, so no observer or bus callback reaches this activity after it
		// is destroyed.
		DialogUtils.destroy(mDialog);
		getContentResolver().unregisterContentObserver(mContentObserver);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Any change under the provider URI, including descendant URIs, drops the cache and reloads
	 * the current level, and also refreshes an open TaskDetailsFragment.
	 */
	private final ContentObserver mContentObserver = new ContentObserver(
			mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mTasks = null;
			TaskActivity.this.loadTasks();

			Fragment visibleFragment = FragmentUtils
					.getVisibleFragment(getSupportFragmentManager());

			if (visibleFragment instanceof TaskDetailsFragment) {
				((TaskDetailsFragment) visibleFragment).refreshTask();
			}
		}
	};

	/**
	 * The visible fragment decides first: the unchecked cast requires every fragment in R.id.tasks
	 * to implement OnBackPressable, and a false result consumes the press.
	 */
	public void onBackPressed() {

		boolean callSuperOnBackPressed = true;

		Fragment visibleFragment = getVisibleFragment();
		if (visibleFragment != null) {
			callSuperOnBackPressed = ((OnBackPressable) visibleFragment)
					.onBackPressed();
		}

		if (callSuperOnBackPressed) {
			if (visibleFragment instanceof TaskListFragment) {
				// Inside a task, Back pops one level and reloads; loadTasksFromStackTop then
				// returns the parent's saved scroll so the list reopens where the user left it.
				if (mStack.size() > 1) {
					mTasks = null;
					mStack.pop();
					loadTasks();
				} else {
					try {
						// At the root, the default handling runs, and any throwable from it is
						// ignored.
						super.onBackPressed();
					} catch (Throwable e) {

					}
				}

			} else {
				try {
					super.onBackPressed();
				} catch (Throwable e) {

				}
			}
		}
	}

	/**
	 * Runs after the layout is inflated. After a configuration change mTasks is kept, so no reload
	 * happens.
	 */
	@AfterViews
	void init() {
		if (mFirstRun) {

			TaskListFragment_.FragmentBuilder_ builder = TaskListFragment_
					.builder();
			if (taskId != null) {
				builder.taskId(taskId).openPhoto(photo);
			}

			TaskListFragment fragment = builder.build();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.tasks, fragment).commit();
		}

		if (mTasks == null) {
			loadTasks();
		}
		mNotificationManager.cancel(3);

		User loggedInUser = mUserManager.getLoggedInUser();
		if (loggedInUser != null) {
			mUsername = loggedInUser.getUsername();
			// The user id is converted from long to int, so values beyond the int range are
			// truncated.
			mUserId = Long.valueOf(loggedInUser.getUserId()).intValue();
		}

		WindowManager windowManager = mWindowManager;
		Display display = windowManager.getDefaultDisplay();

		display.getMetrics(mMetrics);

		if (createWithTargetObjId != null) {
			TaskEditFragment fragment = TaskEditFragment_.builder().build();
			fragment.mSelectDefaultTargetId = createWithTargetObjId;
			fragment.mSelectDefaultTargetName = createWithTargetObjName;
			fragment.mDefaultTaskName = createWithTargetObjName;

			switchTo(fragment, TaskEditFragment.TAG, false);
		} else {
			// The info dialog is shown once per installation: the preference flag is set before
			// the dialog opens.
			if (!mPrefs.first_task_screen().get()) {
				mPrefs.edit().first_task_screen().put(true).apply();

				mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this,
						R.string.first_task_screen, null));
			}
		}
	}

	public Fragment getVisibleFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment visibleFragment = FragmentUtils
				.getVisibleFragment(fragmentManager);
		return visibleFragment;
	}

	@Bean
	TaskTemplater mTaskTemplater;

	@Bean
	TaskStatusManager mTaskStatusManager;

	/**
	 * Runs on a background thread under LOAD_TASKS_TASK_ID. When the cache is empty it reads the
	 * stack top and takes that entry's saved scroll; otherwise it reuses mTasks and restores no
	 * scroll.
	 */
	@Background(id = LOAD_TASKS_TASK_ID)
	void load() {
		progress(true);
		try {

			ScrollInfo lastItemInfo = null;
			if (mTasks == null) {
				lastItemInfo = loadTasksFromStackTop();
			}

			// For users for whom isKlasDeil is true, the list also receives every descendant,
			// collected by walking the tree.
			if (mUserManager.isKlasDeil()) {
				Set<Task> tasksWithChildren = getTasksWithChildren(new HashSet<Task>(
						mTasks));

				mTasksWithChildren = new ArrayList<>(tasksWithChildren);

			}

			if (lastItemInfo == null) {
				setTasks(mTasks, mTasksWithChildren, -1, -1);
			} else {
				setTasks(mTasks, mTasksWithChildren, lastItemInfo.position,
						lastItemInfo.y);
				// Marking the scroll as -1 consumes it, so a later refresh of the same level does
				// not jump back; openSubtasks writes a fresh value before the next push.
				lastItemInfo.y = -1;
				lastItemInfo.position = -1;
			}

		} catch (Exception e) {
			Log.e(TAG, "Error loading tasks", e);
			showError("Unable to load tasks: " + e.getMessage());
		} finally {
			progress(false);
		}

		// mTask is cleared before drilling in, because openSubtasks starts another load and that
		// load must not repeat the drill.
		if (mTask != null) {
			Task mCurrentTask = mTask;
			mTask = null;
			openSubtasks(mCurrentTask.localParentId);
		}
	}

	/**
	 * Loads tasks to current stack top
	 * 
	 * @return information about stack position
	 * @throws IOException
	 */
	private ScrollInfo loadTasksFromStackTop() throws IOException {
		// The entry is only read, not popped; onBackPressed and openSubtasks are the only places
		// that change the stack.
		StackInfo peek = mStack.peek();

		mTasks = mTaskDataSource.getChildren(peek.id);
		Task task = getTask(peek.id);

		if (task == null) {
			// Id 0 (the root) yields no task, so the generic title is used and no parent is
			// recorded.
			setDefaultWindowTitle();
			mTaskThatIsViewed = null;
		} else {
			mTaskThatIsViewed = task;
			setWindowTitle(task);
		}
		return peek.scroll;
	}

	/**
	 * Delivered on an EventBus background thread; the dialog itself is posted to the UI thread.
	 */
	public void onEventAsync(HyperionAndWifiRequiredEvent e) {
		Log.v("TEST", "ttttt");
		showHyperionWifiNeeded();

	}

	@StringRes(R.string.hyperion_wifi_enabled_required)
	String hyperionWifiNeeded;

	@UiThread
	void showHyperionWifiNeeded() {
		DialogUtils.showErrorDialog(this, hyperionWifiNeeded);
	}

	/**
	 * Id 0 is the root entry and has no task of its own, so no lookup is made.
	 */
	private Task getTask(long localId) throws IOException {
		if (localId == 0) {
			return null;
		}

		return mTaskDataSource.getById(localId);
	}

	private void setWindowTitle(Task task) throws IOException {
		// The generated name is HTML and is rendered as styled text in the action bar.
		CharSequence fromHtml = Html.fromHtml(mTaskTemplateGenerator
				.getName(task));
		setWindowTitle(fromHtml);
	}

	@StringRes(R.string.tasks_all)
	String mAllTasks;

	private void setDefaultWindowTitle() {
		setWindowTitle(mAllTasks);
	}

	/**
	 * REUSE runs the body directly when already on the UI thread and posts it otherwise, so load
	 * can call it from the background.
	 */
	@UiThread(propagation = Propagation.REUSE)
	void setWindowTitle(CharSequence title) {
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Cancelling first, with interruption allowed, means the newest request wins when several
	 * refreshes arrive in a row.
	 */
	private void loadTasks() {
		stopLoading();
		load();
	}

	private void stopLoading() {
		BackgroundExecutor.cancelAll(LOAD_TASKS_TASK_ID, true);
	}

	@UiThread(propagation = Propagation.REUSE)
	void showError(String message) {
		// No dialog is shown on an activity that is finishing, whose window is going away.
		if (!isFinishing()) {
			mDialog = new WeakReference<>(DialogUtils.showErrorDialog(this,
					message));
		}
	}

	@UiThread(propagation = Propagation.REUSE)
	void progress(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	public void onEventMainThread(TaskCreatedEvent e) {
		mTasks = null;
		loadTasks();
	}

	public void onEventMainThread(TaskUpdatedEvent e) {
		mTasks = null;
		loadTasks();
	}

	/**
	 * Removes matching tasks from the cache without a reload, matching on getId rather than
	 * localId; if nothing matches, or the cache is empty, the list is left as is.
	 */
	public void onEventMainThread(TaskDeletedEvent e) {
		List<Integer> ids = new ArrayList<>();

		for (int id : e.getTaskId()) {
			ids.add(id);
		}

		List<Task> deleted = new ArrayList<>();

		if (mTasks != null) {
			for (Task e2 : mTasks) {
				if (ids.contains(e2.getId())) {
					deleted.add(e2);
				}
			}

			if (!deleted.isEmpty()) {
				mTasks.removeAll(deleted);
				setTasks(mTasks);
			}
		}
	}

	public void onEventMainThread(final TaskDeleteRequestEvent e) {
		// Either path ends in deleteTasks; the confirmation dialog calls it only from its positive
		// button.
		if (e.askForConfirm) {
			DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TaskActivity.this.deleteTasks(e.getTasks());
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog alertDialog2 = new AlertDialog.Builder(this)
					.setTitle(R.string.task_delete_title)
					.setMessage(R.string.task_delete_text)
					.setPositiveButton(android.R.string.ok, yesClickListener)
					.setNegativeButton(android.R.string.no, noClickListener)
					.create();
			alertDialog2.show();
		} else {
			deleteTasks(e.getTasks());
		}
	}

	/**
	 * The list is updated before the data source deletes, so rows disappear at once; if deletion
	 * throws, an error is shown and the rows stay hidden until the next reload.
	 */
	@Background
	void deleteTasks(List<Task> deleted) {
		try {
			mTasks.removeAll(deleted);
			setTasks(mTasks);

			mTaskDataSource.deleteTasks(deleted.toArray(new Task[0]));

		} catch (Exception ex) {
			Log.e(TAG, "Error deleting tasks", ex);
			showError(ex.getMessage());
		}
	}

	/**
	 * Branch order decides the action: Latraps non-multitask types always get their menu;
	 * isKlasDeil users go straight to details; scannable or lockbox tasks get a menu only when
	 * they have children; any other task opens its children, or its details when it has none.
	 */
	public void onEventMainThread(TaskClickedEvent e) {
		Task task = e.getTask();

		long num = mTaskDataSource.getChildrenCount(task.localId);

		if (TaskType.isLatraps(task.getTypeId()) && !TaskType.isMultitask(task.getTypeId())) {
			LatrapsTaskClickListener lc = new LatrapsTaskClickListener(task);
			showTaskMenu(R.array.task_menu, task, lc);
		} else if (mUserManager.isKlasDeil()) {
			openDetails(task);
		} else if (TaskType.isScannable(task.getTypeId()) && num > 0) {
			ScanTaskClickListener lc = new ScanTaskClickListener(task);

			showTaskMenu(R.array.task_menu_scan, task, lc);
		} else if (needToCheckLockbox(task) && num > 0) {
			KeyTaskClickListener lc = new KeyTaskClickListener(task);

			showTaskMenu(R.array.task_menu_keys, task, lc);
		} else {
			if (num > 0) {
				mTaskThatIsViewed = task;
				openSubtasks(task);
			} else {
				openDetails(task);
			}
		}
	}

	/**
	 * Returns the index of the first visible row and that row's top offset in pixels, which is
	 * negative when it is partly scrolled off; it is 0 and 0 when no list is visible.
	 */
	private ScrollInfo getListScroll() {
		ScrollInfo result = new ScrollInfo();

		Fragment visibleFragment = getVisibleFragment();
		if (visibleFragment instanceof TaskListFragment) {
			ListView lv = ((TaskListFragment) visibleFragment).getListView();

			result.position = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);

			result.y = (v == null) ? 0 : v.getTop();
		}
		return result;
	}

	/**
	 * Item indexes follow the order of entries shown by showTaskMenu for R.array.task_menu_scan:
	 * open children, scan, and the lockbox check.
	 */
	private final class ScanTaskClickListener implements
			DialogInterface.OnClickListener {
		private final Task mTask;

		public ScanTaskClickListener(Task pTask) {
			mTask = pTask;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				openSubtasks(mTask);
				break;
			case 1:
				mScannedTaskId = mTask.localId;
				mScanner.prepareTaskScan(mTask);

				startTaskScanning(mTask);
				break;
			case 2:
				openLockBoxMenu(mTask);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Starts the scanner for one-dimensional codes with its history off; the result arrives in
	 * onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	private void startTaskScanning(Task task) {
		mScannedTaskId = task.localId;

		IntentIntegrator i = new IntentIntegrator(TaskActivity.this);
		i.addExtra("SAVE_HISTORY", false);
		i.initiateScan(IntentIntegrator.ONE_D_CODE_TYPES);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The super call lets the support library pass results on to fragments before the scan
		// result is read here.
		super.onActivityResult(requestCode, resultCode, data);
		parseActivityResult(requestCode, resultCode, data);
	}

	private void parseActivityResult(int requestCode, int resultCode, Intent data) {
		// Only scanner results are handled here; the status-change result is routed to
		// onStatusChange.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				IntentResult scanResult = IntentIntegrator.parseActivityResult(
						requestCode, resultCode, data);
				Log.v(TAG, "Intent: " + data);

				// handle scan result

				if (scanResult != null) {
					processScanResult(scanResult);
				} else {
					Log.v(TAG, "Scan Result is NULL");
				}
			} else {
				// A cancelled scan returns to the children of the scanned task and ends the scan
				// session by resetting the id to 0.
				Log.v(TAG, "Scan Result CANCELLED");

				// handle cancel
				try {
					Task task = mTaskDataSource.getById(mScannedTaskId);
					openSubtasks(task);
				} catch (IOException e) {
					Log.e(TAG, "Error", e);
				} catch (NullPointerException npe) {
					Log.e(TAG, "Error", npe);
				}
				mScannedTaskId = 0;
			}
		}
	}

	/**
	 * Each scan ends by restarting the scanner for the same task, so scanning repeats until the
	 * user cancels. An unknown code first shows a dialog whose OK restarts it through onOk; an
	 * empty code skips the check.
	 */
	private void processScanResult(IntentResult scanResult) {
		String content = scanResult.getContents();

		if (!Strings.isNullOrEmpty(content)) {
			if (!mScanner.scanWaybill(mScannedTaskId, content)) {
				showCodeNotFoundDialog(content);
				return;
			}
		}

		try {
			Task task2 = mTaskDataSource.getById(mScannedTaskId);
			startTaskScanning(task2);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		}
	}

	@StringRes(R.string.waybill_code_not_found)
	String mCodeNotFound;

	@StringRes(R.string.warning)
	String mWarning;

	private void showCodeNotFoundDialog(String content) {
		try {
			OkDialogFragment fragment = OkDialogFragment_.builder()
					.title(mWarning)
					.message(String.format(mCodeNotFound, content)).build();
			fragment.show(getSupportFragmentManager(), "dialog");
		} catch (Throwable t) {
			Log.e(TAG, "Error", t);
			android.app.AlertDialog alertDialog2 = new android.app.AlertDialog.Builder(
					this).setTitle(mWarning)
					.setMessage(String.format(mCodeNotFound, content))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							onOk();
						}
					}).create();
			alertDialog2.show();
		}

	}

	/**
	 * Item 0 opens the children, or the details when there are none; item 1 adds a subtask; item 2
	 * opens the lockbox list.
	 */
	private final class LatrapsTaskClickListener implements
			DialogInterface.OnClickListener {
		private final Task mTask;

		public LatrapsTaskClickListener(Task pTask) {
			mTask = pTask;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				if (mTaskDataSource.getChildrenCount(mTask.localId) > 0) {
					openSubtasks(mTask);
				} else {
					openDetails(mTask);
				}
				break;
			case 1:
				addSubTask(mTask);
				break;
			case 2:
				openLockBoxMenu(mTask);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Item 0 opens the children and item 1 opens the lockbox list.
	 */
	private final class KeyTaskClickListener implements
			DialogInterface.OnClickListener {
		private final Task mTask;

		public KeyTaskClickListener(Task pTask) {
			mTask = pTask;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0:
				openSubtasks(mTask);
				break;
			case 1:

				openLockBoxMenu(mTask);

				break;
			default:
				break;
			}
		}

	}

	/**
	 * The current list scroll is saved into the top entry before the child level is pushed, so
	 * Back can restore it. A null task is ignored.
	 */
	@UiThread(propagation = Propagation.REUSE)
	void openSubtasks(Task mTask) {

		if (mTask == null) {
			return;
		}

		StackInfo peek = mStack.peek();

		if (peek.scroll != null) {
			ScrollInfo listScroll = getListScroll();
			peek.scroll.apply(listScroll);

			mStack.push(new StackInfo(mTask.localId));
			mTasks = null;
			loadTasks();
		}
	}

	/**
	 * Same as the Task variant but takes only an id, as load does with mTask.localParentId.
	 */
	@UiThread(propagation = Propagation.REUSE)
	void openSubtasks(Long taskId) {

		if (taskId == null) {
			return;
		}

		StackInfo peek = mStack.peek();

		if (peek.scroll != null) {
			peek.scroll.apply(getListScroll());

			mStack.push(new StackInfo(taskId));

			mTasks = null;
			loadTasks();
		}
	}

	/**
	 * The lockbox entry is added to the menu only for tasks that have children and need the check.
	 */
	private void showTaskMenu(Integer menuRes, Task task,
			DialogInterface.OnClickListener listener) {

		List<String> menu = Lists.newArrayList(getResources().getStringArray(
				menuRes));

		long num = mTaskDataSource.getChildrenCount(task.localId);

		if (num > 0) {
			if (needToCheckLockbox(task)) {
				menu.add(mCheckLockbox);
			}
		}

		showTaskMenu(menu.toArray(new String[0]), listener);
	}

	private void showTaskMenu(String[] strings,
			DialogInterface.OnClickListener listener) {
		AlertDialog create = new AlertDialog.Builder(this)
				.setItems(strings, listener).create();
		create.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				ListView listView = ((AlertDialog) dialog).getListView();

				ListAdapter adapter = listView.getAdapter();
				// The adapter is wrapped once the dialog exists, with 64 dp converted to pixels;
				// for example, a density of 2.0 gives 128.
				listView.setAdapter(new ListAdapterProxy(adapter,
						(int) (64 * mMetrics.density)));
			}
		});
		create.show();
	}

	/**
	 * Collects the task's own type and its children's types into a set, so each type is checked
	 * once, and returns true when any table for them has the OBJEKTA_SLEGSANA column. Any
	 * exception gives false.
	 */
	private boolean needToCheckLockbox(Task task) {
		try {
			Set<Integer> typesFor = Sets.newHashSet(task.getTypeId());
			Iterables.addAll(typesFor,
					mTaskDataSource.getChildrenTypes(task.localId));
			for (Integer typeId : typesFor) {

				for (Table table : mTableManager.getByTaskType(typeId)) {
					if (table.getColumnByCode("OBJEKTA_SLEGSANA") != null) {
						return true;
					}
				}
			}

		} catch (Exception e) {
		}

		return false;
	}

	@StringRes(R.string.check_lockbox)
	String mCheckLockbox;

	/**
	 * The items are gathered off the UI thread, and the dialog is posted back to it.
	 */
	@Background
	void openLockBoxMenu(Task task) {
		progress(true);
		showLockBoxMenu(getLockBoxItems(task));
		progress(false);
	}

	/**
	 * A template that is blank or only "{}" is not used. Each child in order, each table for its
	 * type that has the lockbox column, and each row with a non-empty lockbox value adds one
	 * entry.
	 */
	private List<Spanned> getLockBoxItems(Task task) {

		String template = mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.lockboxTemplate;

		boolean useTemplate = !template.trim().equals("")
				&& !template.trim().equals("{}");

		List<Spanned> list = Lists.newArrayList();

		List<Task> children = mTaskDataSource.getChildrenOrdered(task.localId);

		Settings currentUserSettings = mSettingsManager
				.getCurrentUserSettings();
		// 0 means no extra column is configured; it stays 0 when no user settings exist.
		Integer extraColumn = 0;
		if (currentUserSettings != null) {
			extraColumn = currentUserSettings.userSettings.taskSettings.taskLockBoxAdditionalFieldCode;
		}
		for (Task t : children) {

			Values values = t.getValues();
			if (values != null) {
				try {
					for (Table table : mTableManager.getByTaskType(t
							.getTypeId())) {
						Column columnByCode = table
								.getColumnByCode("OBJEKTA_SLEGSANA");
						Column extra = null;

						if (extraColumn != 0) {
							// The extra column is looked up per table, so a table without it adds
							// no suffix.
							extra = table.getColumnById(extraColumn);
						}
						if (columnByCode != null) {
							for (String row : values.getRows(table.id)) {
								Values.ColumnGroupValueMap columnGroupValueMap = values
										.getColumnGroupValueMap(
												String.valueOf(table.id), row);
								List<String> boxResult = columnGroupValueMap
										.getValues(columnByCode);

								List<String> extraResult = null;
								if (extra != null) {
									extraResult = columnGroupValueMap
											.getValues(extra);
								}

								if (boxResult.isEmpty()) {
									continue;
								}

								if (useTemplate) {
									// In template mode the text comes from the child task and the
									// template, not from the row, so rows of the same child give
									// the same text.
									list.add(Html.fromHtml(mTaskTemplateGenerator
											.getLockboxInformation(t, template)));
								} else {
									String string = boxResult.get(0);
									if (extraResult != null
											&& !extraResult.isEmpty()) {
										// For example, a lockbox value "12" and extra value
										// "north" give "12 (north)"; only the first value of each
										// is used.
										string += " (" + extraResult.get(0)
												+ ")";
									}
									list.add(Html.fromHtml(string));
								}

							}
						}
					}
				} catch (IOException e) {
				}
			}

		}

		return list;
	}

	@UiThread
	void showLockBoxMenu(List<Spanned> checkLockbox) {

		if (!isFinishing()) {
			List<Spanned> all = checkLockbox;

			// An empty result shows a message instead of an empty list.
			if (all.isEmpty()) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.lockbox_title)
						.setMessage(R.string.empty_result)
						.setPositiveButton(android.R.string.ok,
								null).create().show();
			} else {
				Spanned[] strings = all.toArray(new Spanned[0]);
				// Every item starts unchecked and there is no listener, so ticked items are not
				// stored.
				new AlertDialog.Builder(this)
						.setMultiChoiceItems(strings,
								new boolean[checkLockbox.size()], null)
						.setTitle(R.string.lockbox_title)
						.setPositiveButton(android.R.string.ok, null)
						.create().show();
			}
		}
	}

	@UiThread
	void addSubTask(final Task pTask) {

		// After the child is created, the callback posts a status-changed event for the processing
		// child of this task, or of its parent when this task has none.
		eu.rallanor.callback.Callback<Task> callback = new eu.rallanor.callback.Callback<Task>() {

			@Override
			public void onCallback(Task pObject) {
				Task processingChild;

				processingChild = mTaskDataSource.getProcessingChild(pTask.localId);
				if (processingChild == null) {
					processingChild = mTaskDataSource.getProcessingChild(pTask.localParentId);
				}

				EventBus.getDefault().post(
						new TaskStatusChangedEvent(processingChild));

			}
		};

		try {
			mTaskDataSource.createChild(pTask, callback);

		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		}

	}

	/**
	 * Called after the unknown-code dialog; it restarts scanning for the same task.
	 */
	@Override
	public void onOk() {
		try {
			Task task = mTaskDataSource.getById(mScannedTaskId);
			startTaskScanning(task);
		} catch (IOException e) {
			Log.e(TAG, "Error", e);
		}

	}

	/**
	 * Runs on the posting thread, so cancelling here stops lower-priority subscribers from
	 * receiving the request; the data source then changes the status and may return a result under
	 * STATUS_CHANGE_RESULT.
	 */
	public void onEvent(TaskStatusChangeRequestEvent e) {
		Log.v(TAG, "STATUS CHANGE REQUEST");
		EventBus.getDefault().cancelEventDelivery(e);

		Log.v(TAG, "Task Status Change Request. Changing task status...");
		mTaskDataSource.setTaskStatus(this, e.newStatus, true, true, e.dontAsk, STATUS_CHANGE_RESULT, e.task);
	}

	/**
	 * The "taskId" extra holds the task's local id. Only RESULT_OK reloads the task, announces it
	 * and calls showLatrapsChild.
	 */
	@OnActivityResult(STATUS_CHANGE_RESULT)
	void onStatusChange(int resultCode, @OnActivityResult.Extra("taskId") long task_localId) {
		Log.v(TAG, "ON STATUS CHANGED");

		if (resultCode == RESULT_OK) {
			try {
				Task task = mTaskDataSource.getById(task_localId);
				Log.v(TAG, "Task status changed.");
				EventBus.getDefault().post(
						new TaskStatusChangedEvent(task));
				mTaskDataSource.showLatrapsChild(task, true);
			} catch (IOException e2) {
				Log.e(TAG, "Error", e2);
			}
		}
	}

	/**
	 * The viewed task is the default parent, and an explicit parentTask overrides it. When the
	 * parent has targets, the editor is preset with the first target, parsed as a base-10 id, and
	 * with the parent's name.
	 */
	public void onEventMainThread(final TaskAddEvent e) {

		TaskEditFragment fragment = TaskEditFragment_.builder().build();
		fragment.context = this;
		if (mTaskThatIsViewed != null) {
			fragment.mParentId = mTaskThatIsViewed.getId();
			fragment.mLocalParentId = mTaskThatIsViewed.localId;
		}

		if (e.parentTask != null) {
			fragment.mParentId = e.parentTask.getId();
			fragment.mLocalParentId = e.parentTask.localId;
			if (!e.parentTask.getTargetId().isEmpty()) {
				fragment.mSelectDefaultTargetId = Integer.valueOf(e.parentTask
						.getTargetId().get(0), 10);
				fragment.mSelectDefaultTargetName = e.parentTask.getTarget()
						.get(0).name;
				fragment.mDefaultTaskName = e.parentTask.getName();
			}
		}
		// Passing false uses the fade transition; the back stack still depends only on the taskId
		// extra.
		switchTo(fragment, TaskEditFragment.TAG, false);

	}

	public void onEventMainThread(TaskEditEvent event) {
		if (mTaskThatIsViewed != null) {
			openDetails(mTaskThatIsViewed);
		}

		Log.v("test", "test");
	}

	public void onEventMainThread(ShowTasksOnMapEvent e) {
		loadAndShow(e.getTasks());

	}

	public void onEventMainThread(ShowTaskWithRouteSelectorEvent e) {
		finish();
	}

	/**
	 * The task is read again from the data source, and nothing happens unless it is processing;
	 * for isKlasDeil users, a TASK_TYPE value of "1" also stops here.
	 */
	public void onEventMainThread(TaskStatusChangedEvent e) {
		Task taskToCheck = null;
		try {
			Task child = e.getTask();

			taskToCheck = mTaskDataSource.getById(child.localId);
		} catch (IOException ex) {
		}

		if (taskToCheck != null) {
			if (mManager.isProcessing(taskToCheck)) {

				if (mUserManager.isKlasDeil()) {
					String taskType = mTableManager.getColumnValueByCode(taskToCheck,
							"TASK_TYPE");
					if (taskType.equals("1")) {
						return;
					}
				}

				// A task without targets is followed down to its deepest processing descendant,
				// and the processing sibling found there decides the next step. A task with
				// targets opens at once in TabLayoutActivity_.
				if (taskToCheck.getTarget().isEmpty()) {
					// descend through processing children, at most 100 levels
					int i = 0;
					// If a level has children but none of them is processing, taskToCheck stays
					// the same and only the counter ends the loop, after 100 passes.
					while (mTaskDataSource.getChildrenCount(taskToCheck.localId) > 0) {
						if (i < 100) {
							Task processingChild = mTaskDataSource
									.getProcessingChild(taskToCheck.localId);
							if (processingChild != null) {
								taskToCheck = processingChild;
							}
						} else {
							break;
						}

						i++;
					}

					Task processingChild = mTaskDataSource.getProcessingChild(taskToCheck.localParentId);

					if (processingChild != null) {
						// A processing sibling without targets stops the event here; one with
						// targets opens the parent in TabLayoutActivity_.
						if (processingChild.getTarget().isEmpty()) {
							EventBus.getDefault().cancelEventDelivery(e);
						} else {
							finish();
							TabLayoutActivity_.intent(this)
									.taskId(taskToCheck.localParentId)
									.start();
						}
					}

				} else {
					finish();
					TabLayoutActivity_.intent(this)
							.taskId(taskToCheck.localId).start();
				}
			}
		}

	}

	public void onEventMainThread(LogoutEvent e) {
		finish();
	}

	/**
	 * The home button behaves exactly like Back, including popping one list level.
	 */
	public void onEventMainThread(HomeButtonPressedEvent e) {
		this.onBackPressed();
	}

	/**
	 * Clears the remembered selection and shows the full cached list again.
	 */
	public void onEventMainThread(TaskFilterByObjectResetEvent e) {
		if (mObjectAdapter != null) {
			mObjectAdapter.getSelected().clear();
		}

		setTasks(mTasks);
	}

	/**
	 * Created on first use and kept, so the object selection stays the same from one filter dialog
	 * to the next.
	 */
	private ExpandableGroupedObjectListAdapter mObjectAdapter;

	/**
	 * Turns integer ids into strings so task object ids can be compared with MapObject ids.
	 */
	private final Function<Integer, String> converter = Functions
			.toStringFunction();

	/**
	 * Offers only objects referenced by the loaded tasks; the modal dialog reports the choice back
	 * as ObjectsSelectetedEvent.
	 */
	public void onEventMainThread(TaskFilterByObjectEvent e) {
		if (mObjectAdapter == null) {
			mObjectAdapter = ExpandableGroupedObjectListAdapter_
					.getInstance_(this);
		}

		Set<String> taskIds = Sets.newHashSet();
		for (Task task : mTasks) {
			taskIds.addAll(collectObjectIds(task));
		}

		mObjectAdapter.setObjectIdFilter(taskIds);

		ObjectSelectionFragment build2 = ObjectSelectionFragment_.builder()
				.modal(true).build();
		build2.setAdapter(mObjectAdapter);

		build2.show(getSupportFragmentManager(), "ObjectSelect");
	}

	/**
	 * The union of target, route and object ids of one task, as strings.
	 */
	Set<String> collectObjectIds(Task task) {
		return Sets.newHashSet(Iterables.transform(Iterables.concat(
				task.getTarget(), task.getRoutes(), task.getObjects()),
				com.google.common.base.Functions.compose(converter, TaskObject.ID_EXTRACTOR)));
	}

	public void onEventAsync(ObjectsSelectetedEvent e) {

		filterWithObjects(e.getObjects());

	}

	/**
	 * A task is kept when it shares at least one id with the selection; for example, task ids
	 * {"5","7"} and a selection of {"7"} keep it. A null selection or cache shows an empty list.
	 */
	@Background
	void filterWithObjects(Set<MapObject> array) {
		List<Task> filterWith = Lists.newArrayList();

		List<Task> all = mTasks;

		if (array != null && all != null) {
			Set<String> objIds = Sets.newHashSet(Iterables.transform(array,
					MapObject.ID_EXTRACTOR));

			for (Task task : all) {

				Set<String> idsInTask = collectObjectIds(task);

				Set<String> intersection = Sets.intersection(idsInTask, objIds);
				if (!intersection.isEmpty()) {
					filterWith.add(task);
				}

			}
		}

		Log.v(TAG, "Applying filter. Items: " + filterWith.size());
		applyFilter(filterWith);
	}

	@UiThread
	void applyFilter(List<Task> tasks) {
		setTasks(tasks);
	}

	/**
	 * Expands the tasks to all descendants before checking them. The activity finishes before the
	 * map screen starts; when no task has any object, only a toast is shown.
	 */
	@Background
	void loadAndShow(Set<Task> tasks) {
		Set<Task> tasksWithChildren = getTasksWithChildren(tasks);
		boolean hasObjects = hasObjects(tasksWithChildren);

		if (hasObjects) {
			doFinish();
			showTaskObjects(tasksWithChildren);
		} else {
			showToast();
		}
	}

	/**
	 * Stops at the first task that has a target, an object or a route.
	 */
	private boolean hasObjects(Set<Task> tasksWithChildren) {
		boolean has = false;

		for (Task task : tasksWithChildren) {
			has = !task.getTarget().isEmpty() || !task.getObjects().isEmpty()
					|| !task.getRoutes().isEmpty();

			if (has) {
				break;
			}
		}

		return has;
	}

	/**
	 * Walks the tree depth-first with an explicit stack instead of recursion; the set drops
	 * duplicates, nulls are skipped, and only tasks reporting subtasks are expanded.
	 */
	private Set<Task> getTasksWithChildren(Set<Task> tasks) {
		Set<Task> result = new HashSet<Task>();

		Stack<Task> stack = new Stack<Task>();
		stack.addAll(tasks);

		while (!stack.isEmpty()) {
			Task t = stack.pop();

			if (t != null) {
				result.add(t);

				if (t.getSubTaskCount() > 0) {
					addChildrenToStack(stack, t);
				}
			}

		}

		return result;
	}

	/**
	 * Gives each child its number from the map number template. A result that is not an integer,
	 * such as "A3", falls back to the child's order index. If fetching fails, the parent stays in
	 * the result without its children.
	 */
	private void addChildrenToStack(Stack<Task> stack, Task t) {
		try {
			List<Task> children = mTaskDataSource
					.getChildrenOrdered(t.localId);

			String template = mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.mapNumberTemplate;

			for (Task child : children) {
				String generatedNumber = mTaskTemplater.getFromTemplate(child,
						template);

				try {
					child.setNumber(Integer.valueOf(generatedNumber));
				} catch (Exception ex) {
					child.setNumber(child.getOrderIndex());
				}

				stack.push(child);
			}

		} catch (Exception e) {
			Log.e(TAG, "Error fetching children", e);
		}
	}

	@UiThread(propagation = Propagation.REUSE)
	void showToast() {
		Toast.makeText(this, R.string.task_no_objects, Toast.LENGTH_SHORT)
				.show();
	}

	@UiThread(propagation = Propagation.REUSE)
	void doFinish() {
		finish();
	}

	/**
	 * Starts the tab layout on top with the local ids of every collected task.
	 */
	@UiThread(propagation = Propagation.REUSE)
	void showTaskObjects(Set<Task> tasks) {
		TabLayoutActivity_.intent(TaskActivity.this)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.tasks(Lists.newArrayList(Iterables.transform(tasks,
						Task.LOCAL_ID_EXTRACTOR))).start();
	}

	/**
	 * Opens the editor for the given task with slide animations.
	 */
	@UiThread(propagation = Propagation.REUSE)
	public void openDetails(final Task pObject, boolean onPhone) {
		TaskEditFragment fragment = TaskEditFragment_.builder()
				.build();

		fragment.setTask(pObject);
		switchTo(fragment, TaskEditFragment.TAG, true);

	}

	@UiThread(propagation = Propagation.REUSE)
	public void openDetails(Long itemId, boolean onPhone) {
		// On the edit path, the task comes from the taskId extra, and any failure leaves the
		// screen unchanged; other cases open the read-only details by id.
		if (openInEdit && mUserManager.isKlasDeil()) {

			try {
				Task task = mTaskDataSource.getById(taskId);
				openDetails(task);
			} catch (Exception ee) {

			}

		} else {
			Fragment fragment = TaskDetailsFragment_.builder().taskId(itemId)
					.photo(onPhone).build();
			switchTo(fragment, TaskDetailsFragment.TAG, true);
		}
	}

	/**
	 * isKlasDeil users always get the editor; others get the read-only details fragment.
	 */
	void openDetails(Task item) {
		if (mUserManager.isKlasDeil()) {
			openDetails(item, false);
		} else {
			openDetails(item.localId, false);
		}

	}

	/**
	 * inStack chooses slide animations over a fade. With no taskId extra, the replacement goes on
	 * the back stack; otherwise Back from it goes to the default handling instead of returning to
	 * the list.
	 */
	public void switchTo(Fragment mFragment, String tag, boolean inStack) {

		if (mFragment != null) {

			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (inStack) {
				ft.setCustomAnimations(R.anim.enter_right, R.anim.exit_left,
						R.anim.pop_enter, R.anim.pop_exit);
			} else {
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			}
			ft = ft.replace(R.id.tasks, mFragment, tag);

			if (taskId == null) {
				ft = ft.addToBackStack(null);
			}

			ft.commit();
		}
	}

	/**
	 * One navigation level: the task local id, with 0 for the root, and the list scroll saved when
	 * the user left it.
	 */
	static class StackInfo {
		final ScrollInfo scroll = new ScrollInfo();

		final long id;

		public StackInfo(long localId) {

			id = localId;
		}

	}

	/**
	 * Position is the first visible row and y is its top offset in pixels; load sets both to -1
	 * once they are applied.
	 */
	static class ScrollInfo {
		int y = 0;
		int position = 0;

		void apply(ScrollInfo listScroll) {
			y = listScroll.y;
			position = listScroll.position;
		}
	}

}

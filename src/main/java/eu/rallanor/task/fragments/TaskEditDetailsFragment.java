/*
 * Edits one Task: init copies the task's fields into the views, and text, spinner, picker and
 * dialog callbacks write each change back into the same shared task object. The task target can be
 * chosen as a map object through GroupManager, or from an address search that first creates a
 * point object on the server. Both routes post an ObjectsSelectetedEvent, and onEventAsync turns
 * it into the task target plus inherited attribute values. setParameters (or restored instance
 * state) must supply task and values, and setSelectedTargets must supply the selection set, before
 * the views are initialised or a target is picked.
 */
package eu.rallanor.task.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.attributes.AttributeAccessHelper;
import eu.rallanor.attributes.AttributeView;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.attributes.data.InheritableValueJsonResponse;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.dialogs.DatePickerFragment;
import eu.rallanor.dialogs.DatePickerFragment_;
import eu.rallanor.dialogs.TimePickerFragment;
import eu.rallanor.dialogs.TimePickerFragment_;
import eu.rallanor.events.ObjectsSelectetedEvent;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.json.response.CreateObjectApiJsonResponse;
import eu.rallanor.managers.GroupManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.search.activity.SearchTabActivity;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.adapters.TaskStateAdapter;
import eu.rallanor.task.adapters.TaskStatusAdapter;
import eu.rallanor.task.data.Status;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.TaskStatusRevertEvent;
import eu.rallanor.task.event.TaskValidationEvent;
import eu.rallanor.user.User;
import eu.rallanor.user.UserAdapter;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.Utils;
import eu.cyvevel.utils.DialogUtils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;
import org.geojson.LngLatAlt;
import org.geojson.Point;
import org.osmdroid.util.GeoPoint;

@EFragment(R.layout.task_edit2)
public class TaskEditDetailsFragment extends Fragment implements OnBackPressable {

	public static final String TAG = "TaskEditDetailsFragment";

	/**
	 * date4j pattern for the date buttons; the task itself stores dates in the "YYYY-MM-DD
	 * hh:mm:ss" pattern instead.
	 */
	private final String mDateFormat = "YYYY.MM.DD";

	private final String mTimeFormat = "hh:mm";

	@StringRes(R.string.hours_short)
	String hours;

	@StringRes(R.string.minutes_short)
	String minutes;

	@StringRes(R.string.seconds_short)
	String seconds;

	@Bean
	TaskStatusAdapter mStatusAdapter;
	@Bean
	TaskStateAdapter mStateAdapter;
	@Bean
	UserAdapter mUserAdapter;
	@Bean
	GroupManager mGroupManager;
	@Bean
	StatusGroupManager mManager;
	@Bean
	UserSettingsManager mSettingsManager;
	@Bean
	TaskManager mTaskManager;
	@Bean
	TaskDataSource mTaskDataSource;
	@ViewById(R.id.task_name)
	EditText mName;
	@ViewById(R.id.task_description)
	EditText mDescription;
	@ViewById(R.id.task_date_from_date)
	Button mDateFromDate;
	@ViewById(R.id.task_date_from_time)
	Button mDateFromTime;
	@ViewById(R.id.task_date_to_date)
	Button mDateToDate;
	@ViewById(R.id.task_date_to_time)
	Button mDateToTime;
	@ViewById(R.id.task_comment)
	EditText mComment;
	@ViewById(R.id.task_executor)
	Spinner mExecutor;
	/**
	 * The task being edited, kept across recreation; every change handler below mutates it in
	 * place.
	 */
	@InstanceState
	Task task;
	@InstanceState
	Values values;
	@ViewById(R.id.task_status)
	Spinner mStatus;
	@ViewById(R.id.task_state)
	Spinner mState;
	@ViewById(R.id.task_work_hours)
	Button mWorkHours;
	@ViewById(R.id.task_work_minutes)
	Button mWorkMinutes;
	@ViewById(R.id.task_work_seconds)
	Button mWorkSeconds;

	@ViewById(R.id.target)
	Button mTarget;

	@ViewById(R.id.task_priority)
	EditText mPriority;

	/**
	 * Weak so a dialog shown by showError is not kept alive by this fragment; onDestroy passes it
	 * to DialogUtils.destroy.
	 */
	private WeakReference<Dialog> mDialog;
	/**
	 * Request code that routes the SearchTabActivity result to onAddressSelected.
	 */
	private static final int ADDRESS_SEARCH = 1000;
	/**
	 * Supplied from outside through setSelectedTargets and filled in place by selectObject and
	 * onAddressSelected, so the caller sees the same set change.
	 */
	private Set<MapObject> mSelectedTargets;

	@Bean
	TableManager mTableManager;

	@Bean
	UserManager mUserManager;

	@Bean
	MapPostDataLoader mLoader;

	@Bean
	AccessManager mAccessManager;
	
	@Bean
	NetworkManager mNetworkManager;

	/**
	 * The six optional rows shown or hidden together by the "more" toggle; it stays null until
	 * init has run.
	 */
	private List<LinearLayout> mExtended = null;
	@ViewById(R.id.task_attributes)
	AttributeView attributes;
	@ViewById(R.id.task_extended_comment)
	LinearLayout commentRow;
	@ViewById(R.id.task_extended_description)
	LinearLayout descriptionRow;
	@ViewById(R.id.task_extended_status)
	LinearLayout statusRow;
	@ViewById(R.id.task_extended_state)
	LinearLayout stateRow;
	@ViewById(R.id.task_extended_priority)
	LinearLayout priorityRow;
	@ViewById(R.id.task_extended_work_time)
	LinearLayout workTimeRow;

	public TaskEditDetailsFragment() {
	}

	/**
	 * Filled by getTasTarget; left unchanged if that load throws.
	 */
	public ObjectNew targ;
	/**
	 * Volatile because the background loader clears it while init polls it on another thread.
	 */
	private volatile boolean loading = false;
	/**
	 * Guards against registering a second observer when init runs both from setParameters and
	 * after view injection.
	 */
	private boolean mUserObserverRegistered = false;

	/**
	 * Runs on a background thread. Any exception is swallowed, but loading is still reset
	 * afterwards, so the wait in init always ends.
	 */
	@Background
	void getTasTarget(String targetId) {
		loading = true;
		try {
			targ = mLoader.getObjNew(targetId);
		} catch (Exception ex) {

		}
		loading = false;

	}

	@AfterViews
	void init() {
		// init is also called from setParameters, which can happen before the views are injected;
		// in that case it does nothing and runs again after injection.
		if (mName == null) {
			return;
		}
		// For this user configuration the target object is loaded first. loading is set here,
		// before the background call starts, so the loop below cannot see false and exit before
		// the load has even begun; the calling thread then sleeps in one-second steps until it is
		// cleared.
		if (mUserManager.isKlasDeil() ) {
			if (task.getTargetId().size() > 0) {
				loading = true;
				getTasTarget(task.getTargetId().get(0));
			}
			// Wait until the background target load has finished
			while (loading) {
				try {

					Thread.sleep(1000);

				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

			}
		}

		mGroupManager.setMode(1);
		// A task whose localId is -1 and that has no target opens the object picker straight away
		// for this user configuration; openTargetSelect is delayed 100 ms on the UI thread.
		if (mUserManager.isRigasSiltums() && task.localId == -1 && (task.getTarget() == null || task.getTarget().isEmpty())) {
			openTargetSelect();
		}
		mExtended = ImmutableList.of(commentRow, descriptionRow, priorityRow, workTimeRow, stateRow, statusRow);
		mName.setText(task.getName());
		mDescription.setText(task.getDescription());

		// Unparseable or empty dates leave the buttons untouched and without a tag, so the pickers
		// start from the current time.
		if (DateTime.isParseable(task.getFromDate())) {
			DateTime dt = new DateTime(task.getFromDate());
			mDateFromDate.setText(dt.format(mDateFormat));
			mDateFromDate.setTag(dt);
			mDateFromTime.setText(dt.format(mTimeFormat));
			mDateFromTime.setTag(dt);
		}

		if (DateTime.isParseable(task.getToDate())) {

			DateTime dt = new DateTime(task.getToDate());
			mDateToDate.setText(dt.format(mDateFormat));
			mDateToDate.setTag(dt);

			mDateToTime.setText(dt.format(mTimeFormat));
			mDateToTime.setTag(dt);
		}

		if (task.getTarget() != null && !task.getTarget().isEmpty()) {
			mTarget.setText(task.getTarget().get(0).name);
		}
		// A null priority is shown as "0".
		mPriority.setText(task.getPriority() == null ? "0" : task.getPriority().toString());
		mComment.setText(task.getComment());
		// The three buttons split one total of seconds, for example 3725 gives 1 hour, 2 minutes
		// and 5 seconds.
		setHours(task.getPrognosedTimeSec());
		setMinutes(task.getPrognosedTimeSec());
		setSeconds(task.getPrognosedTimeSec());
		mStatus.setAdapter(mStatusAdapter);
		mExecutor.setAdapter(mUserAdapter);
		mState.setAdapter(mStateAdapter);
		// The user-state spinner position is the stored value itself; statusSelected does the same
		// only for unsaved tasks.
		mState.setSelection(task.getUserStatus());
		mStatus.setSelection(task.getStatus());
		AttributeAccessHelper helper = new AttributeAccessHelper();

		if (mUserManager.isKlasDeil()) {
			try {
				// Blanks the MATERIAL_TYPE column before the attribute views are built from the
				// task; failures are ignored.
				mTableManager.setColumnValueByColumnCode(task, "MATERIAL_TYPE", "");
			} catch (Exception ex) {
			}
		}
		attributes.setParameters(task, values, false);
		attributes.buildAttributes();
		// An id of -1 gets a single status from the manager's index 0 if the adapter is empty,
		// while stored tasks rebuild the status list from their current status.
		if (task.getId().equals(-1)) {
			if (mStatusAdapter.getCount() == 0) {
				mStatusAdapter.add(mManager.getStatus(task, 0));
			}
		} else {
			updateStatusSpinner();
		}

		if (!mUserObserverRegistered) {
		mUserObserverRegistered = true;
		// When the user list loads or changes, selects the row whose id matches the task's user
		// and copies that user's name into the task; with no user id the spinner keeps its
		// default.
		mUserAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				final Integer tu = task.getUserId();
				if (tu != null) {
					int count = mUserAdapter.getCount();
					for (int i = 0; i < count; i++) {
						final User user = mUserAdapter.getItem(i);
						if (tu.equals(user.id)) {
							mExecutor.setSelection(i);
							task.setUsername(user.username);
							break;
						}
					}
				}
			}
		});
		}

		// GroupManager acts as the loader callbacks for loader 0; onDetach destroys the same
		// loader id.
		getActivity().getSupportLoaderManager().initLoader(0, null, mGroupManager);
		
		// Users who may change status but not bulk-update get every field disabled except the
		// status spinner and the attribute view, which are left out of this list.
		if(!mAccessManager.can("task/bulk_update") && mAccessManager.can("task/change_status") ){
			for (final View view : Arrays.asList(mName, mDescription, mDateFromDate, mDateFromTime, mDateToDate, mDateToTime, mExecutor, mPriority,
				mComment, mState, mWorkHours, mWorkMinutes, mWorkSeconds, mTarget)) {
				view.setEnabled(false);
			}
		}
		
	}

	@UiThread(delay = 100)
	void openTargetSelect() {
		selectObject();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration covers onAttach to onDetach, so the event handlers below only fire while
		// the fragment is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mGroupManager.close();
		getActivity().getSupportLoaderManager().destroyLoader(0);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Puts back the status carried by the event and refreshes the status list and selection.
	 */
	public void onEventMainThread(TaskStatusRevertEvent event) {
		task.setStatus(event.getTask().getStatus());
		updateStatusSpinner();
	}

	public void onEventAsync(ObjectsSelectetedEvent event) {
		if (!event.getObjects().isEmpty()) {
			MapObject object = Iterables.getFirst(event.getObjects(), null);

			if (object != null) {
				task.setTargetId(Collections.singletonList(object.id));
				TaskObject target = new TaskObject();
				target.id = Integer.valueOf(object.id);
				target.name = object.name;
				task.setTarget(Lists.newArrayList(target));
				try {
					final InheritableValueJsonResponse response = mLoader.getInheritableValues(task.getTypeId(), target.id);
					if (response != null && response.success) {
						apply(task, response.values);
						rebuildAttributes();
					}
				} catch (Exception ex) {
					Log.e(TAG, "Error", ex);
				}
				this.setTargetText(object.name);
			}
		}
	}

	@UiThread(propagation = UiThread.Propagation.REUSE)
	void rebuildAttributes() {
		if (attributes != null) {
			attributes.buildAttributes();
		}
	}

	/**
	 * Writes each column-group code's values into the task through the table manager; a null map
	 * changes nothing.
	 */
	private void apply(Task task, Values.ColumnGroupValueMap values) {
		if (values != null) {
			for (final String code : values.keySet()) {
				mTableManager.setFragmentValues(task, code, values.get(code));
			}
		}
	}

	@UiThread
	void setTargetText(String text) {
		if (mTarget != null) {
			mTarget.setText(text);
		}
	}

	@Click(R.id.target)
	void onTargetClick() {
		// For this user configuration, or when there is no network, the object picker opens
		// directly. Otherwise a two-item list offers item 0 for a map object and item 1 for an
		// address search.
		if (mUserManager.isKlasDeil()) {
			selectObject();			
		} else if (mNetworkManager.isNetworkAvailable()) {
			// Avoids showing a dialog on an activity that is already finishing.
			if (!getActivity().isFinishing()) {
				new AlertDialog.Builder(getActivity()).setItems(R.array.target_select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							selectObject();
							break;
						case 1:
							enterAddress();
							break;
						}
					}
				}).create().show();
			}
		} else {
			selectObject();
		}
	}

	void enterAddress() {
		startActivityForResult(new Intent(getActivity(), SearchTabActivity.class), ADDRESS_SEARCH);
	}

	/**
	 * Runs in the background because it creates an object on the server. Only result code 1 is
	 * handled.
	 */
	@Background
	@OnActivityResult(ADDRESS_SEARCH)
	void onAddressSelected(int resultCode, Intent data) {
		if (resultCode == 1) {
			SearchResultData item = data.getExtras().getParcelable("DATA_SELECTED_ITEM");
			if (item != null) {
				Point pt = new Point();
				GeoPoint gp = item.getCoordinate().toGeoPoint();
				// GeoJSON positions take longitude first, then latitude.
				pt.setCoordinates(new LngLatAlt(gp.getLongitude(), gp.getLatitude()));
				try {
					CreateObjectApiJsonResponse createObjectApiJsonResponse = mLoader.createObject(pt, item.getName());
					if (createObjectApiJsonResponse != null && createObjectApiJsonResponse.success) {
						PointMapObject mo = new PointMapObject();
						mo.name = item.getName();
						mo.geoPoint = gp;
						mo.id = String.valueOf(createObjectApiJsonResponse.id);
						// After the server accepts the new point, it is added to the selection and
						// announced like a map pick, so onEventAsync sets it as the target. IO
						// failures are ignored and leave the selection unchanged.
						mSelectedTargets.add(mo);
						EventBus.getDefault().post(new ObjectsSelectetedEvent(ImmutableSet.<MapObject> of(mo)));
					}
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Forwards a captured signature path to the attribute view; a cancelled capture or an empty
	 * path is ignored.
	 */
	@OnActivityResult(AttributeView.SIGNATURE_CAPTURE_REQUEST_CODE)
	@UiThread
	void onSignatureCapture(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String path = data.getExtras().getString("path");
			if (!Strings.isNullOrEmpty(path)) {
				attributes.signatureCaptured(path, data);
			}
		}
	}

	@UiThread
	void showError(String error) {
		if (!Strings.isNullOrEmpty(error)) {
			mDialog = new WeakReference<Dialog>(DialogUtils.showErrorDialog(getActivity(), error));
		}
	}

	@Override
	public void onDestroy() {
		DialogUtils.destroy(mDialog);
		super.onDestroy();
	}

	/**
	 * Starts the object picker with the current selection as its starting state. On success the
	 * set's contents are replaced, the keyboard is hidden and the choice is broadcast. Start, stop
	 * and failure callbacks do nothing.
	 */
	void selectObject() {
		mGroupManager.fetchGroups(new GroupManager.Callback() {

			@Override
			public void success(Set<MapObject> objects) {
				mSelectedTargets.clear();
				mSelectedTargets.addAll(objects);
				Utils.hideSoftKeyboard(getActivity());
				EventBus.getDefault().post(new ObjectsSelectetedEvent(objects));
			}

			@Override
			public void processStart() {
				// Nothing
			}

			@Override
			public void processStop() {
				// Nothing
			}

			@Override
			public void failed(String error) {
				// Nothing
			}
		}, mSelectedTargets);
	}

	/**
	 * Rebuilds the adapter only when the manager's status for the task differs from the one the
	 * adapter holds, then forces position 0 as the selection.
	 */
	void updateStatusSpinner() {
		final Status status = mManager.getStatus(task);
		if (status != null && !status.equals(mStatusAdapter.getStatus())) {
			mTaskManager.updateAdapter(task, mStatusAdapter);
		}
		if (mStatus.getSelectedItemPosition() != 0) {
			mStatus.setSelection(0);
		}
	}

	/**
	 * Each edit posts a validation event that is true only when the name is non-empty.
	 */
	@TextChange(R.id.task_name)
	void setName(CharSequence text) {
		if (text != null) {
			String name = text.toString();
			task.setName(name);
			EventBus.getDefault().post(new TaskValidationEvent(!Strings.isNullOrEmpty(name)));
		}
	}

	@TextChange(R.id.task_description)
	void setDescription(CharSequence text) {
		if (text != null) {
			task.setDescription(text.toString());
		}
	}

	@TextChange(R.id.task_comment)
	void setComment(CharSequence text) {
		if (text != null) {
			task.setComment(text.toString());
		}
	}

	/**
	 * Text that does not parse as an Integer, such as an empty field, stores priority 0.
	 */
	@TextChange(R.id.task_priority)
	void setPriority(CharSequence text) {
		if (text != null) {
			try {
				task.setPriority(Integer.valueOf(text.toString()));
			} catch (Exception e) {
				task.setPriority(0);
			}
		}
	}

	/**
	 * Whole hours of the total, for example 7300 / 3600 = 2.
	 */
	void setHours(Integer value) {
		mWorkHours.setText(value / 3600 + " " + hours);
	}

	/**
	 * Minutes left after removing whole hours, for example 7300 % 3600 / 60 = 1.
	 */
	void setMinutes(Integer value) {
		mWorkMinutes.setText(value % 3600 / 60 + " " + minutes);
	}

	void setSeconds(Integer value) {
		int sec = value % 60;
		mWorkSeconds.setText(sec + " " + seconds);
	}

	@ItemSelect(R.id.task_state)
	void stateSelected(boolean selected, int position) {
		if (task.getUserStatus() != position) {
			task.setUserStatus(position);
		}
	}

	/**
	 * The spinner's selected item is a User, and its id becomes the task's executor.
	 */
	@ItemSelect(R.id.task_executor)
	void executorSelected(boolean selected, User user) {
		task.setUserId(user.id);
	}

	/**
	 * Unsaved tasks (id -1) store the spinner position as the status. Stored tasks store the id of
	 * the Status at that position, since the adapter then holds a list rebuilt by the task
	 * manager.
	 */
	@ItemSelect(R.id.task_status)
	void statusSelected(boolean selected, int position) {
		if (task.getId().equals(-1)) {
			if (task.getStatus() != position) {
				task.setStatus(position);
			}
		} else {
			Status status = mStatusAdapter.getItem(position);
			if (!task.getStatus().equals(status.id)) {
				task.setStatus(status.id);
			}
		}
	}

	private interface ValueChangedListener {
		void valueChanged(String value);
	}

	/**
	 * Shows a numeric input dialog prefilled from pFunction. On OK a non-empty value goes to
	 * pListener; cancel or empty input changes nothing.
	 */
	void showEditDialog(int messageId, final Function<Task, String> pFunction, final ValueChangedListener pListener) {
		Preconditions.checkNotNull(pFunction);
		Preconditions.checkNotNull(pListener);
		final EditText edit = new EditText(getActivity());
		edit.setText(pFunction.apply(task));
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
		new AlertDialog.Builder(getActivity()).setMessage(messageId).setView(edit).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = edit.getText().toString();
				if (!Strings.isNullOrEmpty(value)) {
					pListener.valueChanged(value);
				}
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Replaces only the hours part and keeps the current minutes and seconds. For example 0:02:05
	 * with 3 entered gives 3*3600 + 2*60 + 5 = 10925 seconds. Only the hours button is redrawn
	 * because the other parts are unchanged.
	 */
	@Click(R.id.task_work_hours)
	void setHours() {
		showEditDialog(R.string.enter_hours, new Function<Task, String>() {
			@Override
			public String apply(Task task) {
				return task.getPrognosedHours().toString();
			}
		}, new ValueChangedListener() {
			@Override
			public void valueChanged(String value) {
				final Integer minutes = task.getPrognosedMinutes();
				final Integer seconds = task.getPrognosedSeconds();

				final Integer hours = Integer.parseInt(value);

				int seconds2 = hours * 3600 + minutes * 60 + seconds;

				task.setPrognosedTimeSec(seconds2);

				setHours(task.getPrognosedTimeSec());
			}
		});
	}

	/**
	 * Same as the hours case for the minutes part; minutes above 59 are not rejected and carry
	 * into the hours once the total is split again.
	 */
	@Click(R.id.task_work_minutes)
	void setMinutes() {
		showEditDialog(R.string.enter_minutes, new Function<Task, String>() {
			@Override
			public String apply(Task task) {
				return task.getPrognosedMinutes().toString();
			}
		}, new ValueChangedListener() {
			@Override
			public void valueChanged(String value) {
				final Integer hours = task.getPrognosedHours();
				final Integer seconds = task.getPrognosedSeconds();
				final Integer minutes = Integer.parseInt(value);
				int seconds2 = hours * 3600 + minutes * 60 + seconds;

				task.setPrognosedTimeSec(seconds2);

				setMinutes(task.getPrognosedTimeSec());
			}
		});
	}

	/**
	 * Same recombination for the seconds part; only the seconds button text is refreshed.
	 */
	@Click(R.id.task_work_seconds)
	void setSeconds() {
		showEditDialog(R.string.enter_seconds, new Function<Task, String>() {
			@Override
			public String apply(Task task) {
				return task.getPrognosedSeconds().toString();
			}
		}, new ValueChangedListener() {
			@Override
			public void valueChanged(String value) {

				final Integer hours = task.getPrognosedHours();
				final Integer minutes = task.getPrognosedMinutes();
				final Integer seconds = Integer.parseInt(value);

				int seconds2 = hours * 3600 + minutes * 60 + seconds;
				task.setPrognosedTimeSec(seconds2);

				setSeconds(task.getPrognosedTimeSec());
			}
		});
	}

	@Click(R.id.task_date_from_date)
	void dateFromClick(View view) {
		dateClick(view, true);
	}

	@Click(R.id.task_date_to_date)
	void dateToClick(View view) {
		dateClick(view, false);
	}

	/**
	 * Starts from the DateTime in the button's tag, or from now when there is none. The picked
	 * year, month and day are set on a Calendar that still holds the old time of day, so the time
	 * is kept. Both Calendar and DatePicker count months from zero, so the month passes through
	 * unchanged.
	 */
	void dateClick(final View v, final boolean from) {
		DateTime dt = (DateTime) v.getTag();
		if (dt == null) {
			dt = DateTime.now(TimeZone.getDefault());
		}
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dt.getMilliseconds(TimeZone.getDefault()));
		DatePickerFragment fragment = DatePickerFragment_.builder().build();
		fragment.setListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				c.set(year, month, day);
				DateTime dt = DateTime.forInstant(c.getTimeInMillis(), TimeZone.getDefault());
				// Only the clicked button's tag is updated.
				v.setTag(dt);
				((Button) v).setText(dt.format(mDateFormat));
				if (from) {
					String fromDate = dt.format("YYYY-MM-DD hh:mm:ss");
					task.setFromDate(fromDate);
				} else {
					task.setToDate(dt.format("YYYY-MM-DD hh:mm:ss"));
				}
			}
		});
		fragment.setDate(c);
		fragment.show(getActivity().getSupportFragmentManager(), "DatePicker");
	}

	@Click(R.id.task_date_from_time)
	void timeFromClick(View view) {
		timeClick(view, true);
	}

	@Click(R.id.task_date_to_time)
	void timeToClick(View view) {
		timeClick(view, false);
	}

	/**
	 * Mirrors dateClick: only the hour and minute change on the Calendar, so the date part of the
	 * tagged value is kept, and the result is written in the task's stored pattern.
	 */
	void timeClick(final View v, final boolean from) {

		DateTime dt = (DateTime) v.getTag();
		if (dt == null) {
			dt = DateTime.now(TimeZone.getDefault());
		}
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dt.getMilliseconds(TimeZone.getDefault()));
		TimePickerFragment fragment = TimePickerFragment_.builder().build();
		fragment.setListener(new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int min) {
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, min);
				DateTime dt = DateTime.forInstant(c.getTimeInMillis(), TimeZone.getDefault());
				v.setTag(dt);
				((Button) v).setText(dt.format(mTimeFormat));
				if (from) {
					task.setFromDate(dt.format("YYYY-MM-DD hh:mm:ss"));
				} else {
					task.setToDate(dt.format("YYYY-MM-DD hh:mm:ss"));
				}
			}
		});
		fragment.setDate(dt);
		fragment.show(getActivity().getSupportFragmentManager(), "TimePicker");
	}

	@Click(R.id.task_more)
	void onExtendedClick(View view) {
		// One toggle shows or hides all six optional rows at once; init must have filled mExtended
		// first.
		int visibility = ((ToggleButton) view).isChecked() ? View.VISIBLE : View.GONE;
		for (LinearLayout ll : mExtended) {
			ll.setVisibility(visibility);
		}
	}

	/**
	 * Both values must be set before init reads them, and init returns early if the views do not
	 * exist yet.
	 */
	public void setParameters(Task task, Values values) {
		this.task = task;
		this.values = values;
		this.init();
	}

	public Set<MapObject> getSelectedTargets() {
		return mSelectedTargets;
	}

	public void setSelectedTargets(Set<MapObject> targets) {
		this.mSelectedTargets = targets;
	}

	/**
	 * Always reports true to the caller.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}

}

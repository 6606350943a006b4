/*
 * Runs the task edit form on top of TaskEditDetailsFragment by filling in its fields and
 * forwarding events to it. onCreate first loads the short time-unit labels, the shared adapters
 * and managers, and any saved task and values, and only then calls the parent's onCreate. The view
 * comes from the parent or from the task_edit2 layout. After onViewCreated, onViewChanged binds
 * the buttons, spinners, text fields, extended rows and the attribute view, attaches click,
 * selection and text listeners that call parent handlers, then calls init(). UI-facing parent
 * methods are queued on the main thread, the target and address work runs on a background thread,
 * and activity results are sent on by request code.
 */
package eu.rallanor.task.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.attributes.AttributeView;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.attributes.data.Values;
import eu.rallanor.managers.GroupManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;
import eu.rallanor.task.adapters.TaskStateAdapter_;
import eu.rallanor.task.adapters.TaskStatusAdapter_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.User;
import eu.rallanor.user.UserAdapter_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskEditDetailsFragment_
    extends TaskEditDetailsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Fires once from onViewCreated for the listener this fragment registers in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this notifier the current one while init_ registers this fragment, and puts the
        // earlier one back once the parent's onCreate has returned.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the parent sees the managers and any restored task and
        // values.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when there is no view, before onCreateView or after onDestroyView, and
        // onViewChanged then skips that widget.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent wins; otherwise task_edit2 is inflated without attaching
        // it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.task_edit2, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every bound widget, row and the attribute view are cleared so the old view tree is
        // released; onViewChanged binds them again for the next view.
        contentView_ = null;
        mName = null;
        mDescription = null;
        mDateFromDate = null;
        mDateFromTime = null;
        mDateToDate = null;
        mDateToTime = null;
        mExecutor = null;
        mStatus = null;
        mPriority = null;
        mComment = null;
        mState = null;
        mWorkHours = null;
        mWorkMinutes = null;
        mWorkSeconds = null;
        mTarget = null;
        commentRow = null;
        descriptionRow = null;
        priorityRow = null;
        stateRow = null;
        statusRow = null;
        workTimeRow = null;
        attributes = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity to read the strings and to get each shared instance.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        hours = resources_.getString(R.string.hours_short);
        minutes = resources_.getString(R.string.minutes_short);
        seconds = resources_.getString(R.string.seconds_short);
        mStatusAdapter = TaskStatusAdapter_.getInstance_(getActivity());
        mUserAdapter = UserAdapter_.getInstance_(getActivity());
        mStateAdapter = TaskStateAdapter_.getInstance_(getActivity());
        mTaskManager = TaskManager_.getInstance_(getActivity());
        mNetworkManager = NetworkManager_.getInstance_(getActivity());
        mManager = StatusGroupManager_.getInstance_(getActivity());
        mGroupManager = GroupManager_.getInstance_(getActivity());
        mTableManager = TableManager_.getInstance_(getActivity());
        mAccessManager = AccessManager_.getInstance_(getActivity());
        mSettingsManager = UserSettingsManager_.getInstance_(getActivity());
        mTaskDataSource = TaskDataSource_.getInstance_(getActivity());
        mLoader = MapPostDataLoader_.getInstance_(getActivity());
        mUserManager = UserManager_.getInstance_(getActivity());
        // Comes after the managers are set, so a saved task and values replace whatever the fields
        // held before.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as the HasViews, so the lookups in onViewChanged search
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast fixes the widget type this layout must use for that id, and an id that is
        // absent leaves its field null.
        mName = ((EditText) hasViews.internalFindViewById(R.id.task_name));
        mDescription = ((EditText) hasViews.internalFindViewById(R.id.task_description));
        mDateFromDate = ((Button) hasViews.internalFindViewById(R.id.task_date_from_date));
        mDateFromTime = ((Button) hasViews.internalFindViewById(R.id.task_date_from_time));
        mDateToDate = ((Button) hasViews.internalFindViewById(R.id.task_date_to_date));
        mDateToTime = ((Button) hasViews.internalFindViewById(R.id.task_date_to_time));
        mExecutor = ((Spinner) hasViews.internalFindViewById(R.id.task_executor));
        mStatus = ((Spinner) hasViews.internalFindViewById(R.id.task_status));
        mPriority = ((EditText) hasViews.internalFindViewById(R.id.task_priority));
        mComment = ((EditText) hasViews.internalFindViewById(R.id.task_comment));
        mState = ((Spinner) hasViews.internalFindViewById(R.id.task_state));
        mWorkHours = ((Button) hasViews.internalFindViewById(R.id.task_work_hours));
        mWorkMinutes = ((Button) hasViews.internalFindViewById(R.id.task_work_minutes));
        mWorkSeconds = ((Button) hasViews.internalFindViewById(R.id.task_work_seconds));
        mTarget = ((Button) hasViews.internalFindViewById(R.id.target));
        // The extended rows are only bound here; the parent decides what to do with them.
        commentRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_comment));
        descriptionRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_description));
        priorityRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_priority));
        stateRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_state));
        statusRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_status));
        workTimeRow = ((LinearLayout) hasViews.internalFindViewById(R.id.task_extended_work_time));
        attributes = ((AttributeView) hasViews.internalFindViewById(R.id.task_attributes));
        // The show_extended view is not stored in a field; it is only looked up to attach its
        // click listener.
        View view_ = hasViews.internalFindViewById(R.id.show_extended);
        if (mTarget!= null) {
            // Hands the tap to the parent's onTargetClick with no arguments.
            mTarget.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.onTargetClick();
                }

            }
            );
        }
        if (mWorkHours!= null) {
            // Each of the three work-time buttons calls its own no-argument setter: setHours,
            // setMinutes or setSeconds.
            mWorkHours.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.setHours();
                }

            }
            );
        }
        if (mWorkMinutes!= null) {
            mWorkMinutes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.setMinutes();
                }

            }
            );
        }
        if (mWorkSeconds!= null) {
            mWorkSeconds.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.setSeconds();
                }

            }
            );
        }
        if (mDateFromDate!= null) {
            // The date and time buttons hand the clicked view to their handler, so the parent can
            // tell which button was pressed.
            mDateFromDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.dateFromClick(view);
                }

            }
            );
        }
        if (mDateToDate!= null) {
            mDateToDate.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.dateToClick(view);
                }

            }
            );
        }
        if (mDateFromTime!= null) {
            mDateFromTime.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.timeFromClick(view);
                }

            }
            );
        }
        if (mDateToTime!= null) {
            mDateToTime.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.timeToClick(view);
                }

            }
            );
        }
        if (view_!= null) {
            // Expands the extended section through onExtendedClick, passing the clicked view.
            view_.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    TaskEditDetailsFragment_.this.onExtendedClick(view);
                }

            }
            );
        }
        if (mState!= null) {
            // State and status pass the selected position, not the item, and pass -1 with false
            // when the selection is cleared, so the parent maps positions to data itself.
            mState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
                    TaskEditDetailsFragment_.this.stateSelected(true, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    TaskEditDetailsFragment_.this.stateSelected(false, (-1));
                }

            }
            );
        }
        if (mExecutor!= null) {
            // The executor spinner instead passes its adapter item, cast to User, and passes null
            // when nothing is selected.
            mExecutor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
                    TaskEditDetailsFragment_.this.executorSelected(true, ((User) adapter.getAdapter().getItem(i)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    TaskEditDetailsFragment_.this.executorSelected(false, null);
                }

            }
            );
        }
        if (mStatus!= null) {
            mStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
                    TaskEditDetailsFragment_.this.statusSelected(true, i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    TaskEditDetailsFragment_.this.statusSelected(false, (-1));
                }

            }
            );
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.task_name));
            if (view!= null) {
                // Only onTextChanged acts, passing the field's full current text, for example
                // "Fix" after typing the third letter, so the parent receives every keystroke.
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TaskEditDetailsFragment_.this.setName(s);
                    }

                }
                );
            }
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.task_description));
            if (view!= null) {
                // The description field forwards its full text to setDescription in the same way.
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TaskEditDetailsFragment_.this.setDescription(s);
                    }

                }
                );
            }
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.task_comment));
            if (view!= null) {
                // The comment field forwards to setComment on each change.
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TaskEditDetailsFragment_.this.setComment(s);
                    }

                }
                );
            }
        }
        {
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.task_priority));
            if (view!= null) {
                // The priority field hands over the raw text, which may be empty; any parsing is
                // left to setPriority.
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TaskEditDetailsFragment_.this.setPriority(s);
                    }

                }
                );
            }
        }
        // Comes last so the parent's init() finds every widget and listener already in place.
        init();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The task being edited and its attribute values are parcelled so edits survive
        // recreation; restoreSavedInstanceState_ reads the same keys.
        outState.putParcelable("task", task);
        outState.putParcelable("values", values);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // The Bundle is null on first creation, so the parent's task and values stay as they
            // are.
            return ;
        }
        // A Bundle that lacks either key gives null for that field.
        task = ((Task) savedInstanceState.getParcelable("task"));
        values = ((Values) savedInstanceState.getParcelable("values"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent's handling runs first; after that only request codes 1000 and 4846 are sent
        // on, and any other code is ignored here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1000 :
                onAddressSelected(resultCode, data);
                break;
            case 4846 :
                onSignatureCapture(resultCode, data);
                break;
        }
    }

    @Override
    void openTargetSelect() {
        // Queued on the main thread and run after a 100 ms delay, not straight away.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskEditDetailsFragment_.super.openTargetSelect();
            }

        }
        , 100);
    }

    @Override
    void rebuildAttributes() {
        // On the main thread the parent's method runs at once, in the same call; from any other
        // thread it is queued on the main thread to run later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.rebuildAttributes();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskEditDetailsFragment_.super.rebuildAttributes();
                }

            }
            , 0);
        }
    }

    @Override
    void setTargetText(final String pText) {
        // Always queued on the main thread, even when called from it, so the target text is set
        // after the current call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskEditDetailsFragment_.super.setTargetText(pText);
            }

        }
        , 0);
    }

    @Override
    void onSignatureCapture(final int pResultCode, final Intent pData) {
        // Queued on the main thread, so the signature result is handled after onActivityResult has
        // returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskEditDetailsFragment_.super.onSignatureCapture(pResultCode, pData);
            }

        }
        , 0);
    }

    @Override
    void showError(final String pMessage) {
        // Queued on the main thread with no check for an attached activity.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskEditDetailsFragment_.super.showError(pMessage);
            }

        }
        , 0);
    }

    @Override
    void getTasTarget(final String id) {
        // The parent's getTasTarget runs on a background thread; a Throwable is passed to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskEditDetailsFragment_.super.getTasTarget(id);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onAddressSelected(final int pResultCode, final Intent pData) {
        // Address handling runs on a background thread, so onActivityResult returns before it
        // finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskEditDetailsFragment_.super.onAddressSelected(pResultCode, pData);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Has no argument setters, so the fragment gets only what the base builder's args already
     * holds.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TaskEditDetailsFragment>
    {


        @Override
        public TaskEditDetailsFragment build() {
            TaskEditDetailsFragment_ fragment_ = new TaskEditDetailsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}

/*
 * Runs the task details screen on top of TaskDetailsFragment by filling in its fields and
 * forwarding events to it. onCreate first loads the short hour, minute and second labels, the
 * fragment arguments, the shared managers and the saved flags, and only then calls the parent's
 * onCreate. The view comes from the parent or from the task_details layout. Once onViewCreated
 * fires, onViewChanged binds the widgets and their listeners and then calls the parent's init().
 * Menu clicks are routed to parent handlers, showError is posted to the main thread, performSave
 * runs on a background thread, and FragmentBuilder_ packs taskId and photo into the arguments.
 */
package eu.rallanor.task.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.adapters.TaskStatusAdapter_;
import eu.rallanor.task.data.Status;
import eu.rallanor.user.settings.UserSettingsManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskDetailsFragment_
    extends TaskDetailsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These key strings match the literals used by injectFragmentArguments_ and by the builder's
     * taskId and photo setters.
     */
    public static final String PHOTO_ARG = "photo";
    public static final String TASK_ID_ARG = "taskId";
    /**
     * Collects the listeners registered in init_ and is fired once from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so registerOnViewChangedListener in
        // init_ attaches to it and not to another component's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the parent's onCreate already sees the arguments, managers
        // and restored flags.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier so that later registrations elsewhere are not redirected
        // to this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // There is no view before onCreateView or after onDestroyView, so lookups return null and
        // onViewChanged skips those widgets.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the parent wins; otherwise task_details is inflated without
        // attaching it, and the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.task_details, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clears every bound widget so a destroyed view tree is not held while the fragment lives
        // on; onViewChanged binds them again for the next view.
        name = null;
        description = null;
        time = null;
        dateFrom = null;
        dateTo = null;
        executor = null;
        priority = null;
        status = null;
        comment = null;
        objectName = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Needs an attached activity, which holds during onCreate.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        hours = resources_.getString(R.string.hours_short);
        minutes = resources_.getString(R.string.minutes_short);
        seconds = resources_.getString(R.string.seconds_short);
        injectFragmentArguments_();
        mTaskManager = TaskManager_.getInstance_(getActivity());
        mStatusAdapter = TaskStatusAdapter_.getInstance_(getActivity());
        mManager = StatusGroupManager_.getInstance_(getActivity());
        mSettingsManager = UserSettingsManager_.getInstance_(getActivity());
        mTaskDataSource = TaskDataSource_.getInstance_(getActivity());
        mAccessManager = AccessManager_.getInstance_(getActivity());
        mTaskTemplateGenerator = TaskTemplateGenerator_.getInstance_(getActivity());
        // Runs after the arguments are injected, so saved flags overwrite only mChanged and
        // mPhotoShown.
        restoreSavedInstanceState_(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as the HasViews, so every lookup in onViewChanged goes through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the inflated layout leaves its field null.
        name = ((TextView) hasViews.internalFindViewById(R.id.name));
        description = ((TextView) hasViews.internalFindViewById(R.id.description));
        time = ((TextView) hasViews.internalFindViewById(R.id.task_time));
        dateFrom = ((TextView) hasViews.internalFindViewById(R.id.date_from));
        dateTo = ((TextView) hasViews.internalFindViewById(R.id.date_to));
        executor = ((TextView) hasViews.internalFindViewById(R.id.executor));
        priority = ((TextView) hasViews.internalFindViewById(R.id.priority));
        status = ((Spinner) hasViews.internalFindViewById(R.id.status));
        comment = ((EditText) hasViews.internalFindViewById(R.id.task_comment));
        objectName = ((TextView) hasViews.internalFindViewById(R.id.object_name));
        if (status!= null) {
            // A selection hands the adapter item at position i to the parent, cast to Status;
            // clearing the selection reports false with a null status.
            status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int i, long l) {
                    TaskDetailsFragment_.this.onStatusSelect(true, ((Status) adapter.getAdapter().getItem(i)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapter) {
                    TaskDetailsFragment_.this.onStatusSelect(false, null);
                }

            }
            );
        }
        {
            // Looks up the same task_comment view as the comment field, so each edit passes its
            // full current text to onCommentChange.
            TextView view = ((TextView) hasViews.internalFindViewById(R.id.task_comment));
            if (view!= null) {
                view.addTextChangedListener(new TextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        TaskDetailsFragment_.this.onCommentChange(s);
                    }

                }
                );
            }
        }
        // Comes last so the parent's init() sees every widget and listener already bound.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Keys that are absent, or a null Bundle, leave taskId and photo at the parent's defaults.
        if (args_!= null) {
            if (args_.containsKey("taskId")) {
                taskId = args_.getLong("taskId");
            }
            if (args_.containsKey("photo")) {
                photo = args_.getBoolean("photo");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.task_details_menu, menu);
        // The three items are kept in parent fields after inflation; a menu without one of these
        // ids yields null.
        mEditTask = menu.findItem(R.id.editTask);
        mInvoiceMenuItem = menu.findItem(R.id.invoice);
        mAddPhotoMenuItem = menu.findItem(R.id.addPhoto);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Known ids count as handled and return true; any other id returns whatever the parent
        // decides, for example false for an unknown item.
        boolean _handled = true;
        switch (item.getItemId()) {
            case R.id.addPhoto:
                onAddPhotoClick();
                break;
            case R.id.listPhoto:
                onListPhotoClick();
                break;
            case R.id.editTask:
                onEditTaskClick();
                break;
            case R.id.invoice:
                showInvoice();
                break;
            case android.R.id.home:
                home();
                break;
            default:
                _handled = super.onOptionsItemSelected(item);
                break;
        }
        return _handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mChanged and mPhotoShown survive recreation; the task itself is reloaded from taskId.
        outState.putBoolean("mChanged", mChanged);
        outState.putBoolean("mPhotoShown", mPhotoShown);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The Bundle is null on first creation, so both flags keep their defaults.
        if (savedInstanceState == null) {
            return ;
        }
        mChanged = savedInstanceState.getBoolean("mChanged");
        mPhotoShown = savedInstanceState.getBoolean("mPhotoShown");
    }

    @Override
    void showError(final String error) {
        // With delay 0 the call is queued on the main thread; the activity check skips it if the
        // fragment has been detached by then.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                if (TaskDetailsFragment_.this.getActivity()!= null) {
                    TaskDetailsFragment_.super.showError(error);
                }
            }

        }
        , 0);
    }

    @Override
    void performSave() {
        // The parent's save runs off the main thread, and any Throwable goes to the default
        // uncaught exception handler so it is not lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskDetailsFragment_.super.performSave();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, TaskDetailsFragment>
    {


        @Override
        public TaskDetailsFragment build() {
            TaskDetailsFragment_ fragment_ = new TaskDetailsFragment_();
            // args holds whatever taskId() and photo() put into it before build().
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ taskId(long taskId) {
            args.putLong("taskId", taskId);
            return this;
        }

        public FragmentBuilder_ photo(boolean photo) {
            args.putBoolean("photo", photo);
            return this;
        }

    }

}

package eu.rallanor.task.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.adapters.TaskListAdapter_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.task.TaskActivityPreferences_;
import eu.rallanor.task.data.Task;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskListFragment_
        extends TaskListFragment
        implements HasViews, OnViewChangedListener {

    public final static String OPEN_PHOTO_ARG = "openPhoto";
    public final static String TASK_ID_ARG = "taskId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the listener
        // registered in init_ belongs to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list fragment builds its own view; there is no layout to inflate here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        // getActivity() is set here, because init_ runs from onCreate.
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        task_select = resources_.getString(R.string.task_select);
        task_order_index = resources_.getString(R.string.task_order_index);
        task_name = resources_.getString(R.string.task_name);
        task_created_date = resources_.getString(R.string.task_created_date);
        task_date_to = resources_.getString(R.string.task_date_to);
        task_priority = resources_.getString(R.string.task_priority);
        task_status = resources_.getString(R.string.task_status);
        task_object_name = resources_.getString(R.string.task_object_name);
        task_complete_date = resources_.getString(R.string.task_complete_date);
        task_vip = resources_.getString(R.string.task_vip);
        mPrefs = new TaskActivityPreferences_(getActivity());
        injectFragmentArguments_();
        mUserManager = UserManager_.getInstance_(getActivity());
        mTaskSync = TaskSync_.getInstance_(getActivity());
        mAccessManager = AccessManager_.getInstance_(getActivity());
        mTemplate = TaskTemplateGenerator_.getInstance_(getActivity());
        mManager = StatusGroupManager_.getInstance_(getActivity());
        mNetworkManager = NetworkManager_.getInstance_(getActivity());
        mSettingsManager = UserSettingsManager_.getInstance_(getActivity());
        mAdapter = TaskListAdapter_.getInstance_(getActivity());
        mTaskDataSource = TaskDataSource_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs init() once the list view exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TaskListFragment_.FragmentBuilder_ builder() {
        return new TaskListFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing argument keeps the field default: openPhoto false, taskId 0.
        if (args_ != null) {
            if (args_.containsKey(OPEN_PHOTO_ARG)) {
                openPhoto = args_.getBoolean(OPEN_PHOTO_ARG);
            }
            if (args_.containsKey(TASK_ID_ARG)) {
                taskId = args_.getLong(TASK_ID_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_menu, menu);
        mTaskCreate = menu.findItem(R.id.add);
        mTaskEdit = menu.findItem(R.id.editTask);
        mTaskShowOnMap = menu.findItem(R.id.show_on_map);
        mTaskSort = menu.findItem(R.id.sort);
        mTaskFilter = menu.findItem(R.id.filter);
        mTaskDelete = menu.findItem(R.id.delete);
        mTaskSearch = menu.findItem(R.id.search);
        // The item fields are set before the superclass runs, so it can already use them.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.add) {
            onAddTaskClick();
            return true;
        }
        if (itemId_ == R.id.editTask) {
            onEditTaskClick();
            return true;
        }
        if (itemId_ == R.id.show_on_map) {
            onShowOnMapClick();
            return true;
        }
        if (itemId_ == R.id.sort) {
            onSortClick();
            return true;
        }
        if (itemId_ == R.id.filter) {
            onFilterClick();
            return true;
        }
        if (itemId_ == R.id.delete) {
            onDeleteTaskClick();
            return true;
        }
        if (itemId_ == android.R.id.home) {
            onHomeClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mMode", mMode);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mMode = ((Mode) savedInstanceState.getSerializable("mMode"));
    }

    @Override
    void save(final Task... tasks) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    TaskListFragment_.super.save(tasks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void setTasks(final List<Task> child, final List<Task> parent, final Task viewed, final int position, final int offset) {
        // Runs inline on the main thread, posted from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setTasks(child, parent, viewed, position, offset);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    TaskListFragment_.super.setTasks(child, parent, viewed, position, offset);
                }
            }, 0L);
        }
    }

    @Override
    void showError(final String error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TaskListFragment_.super.showError(error);
            }
        }, 0L);
    }

    @Override
    void setSort(final String sort, final boolean reverse) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setSort(sort, reverse);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    TaskListFragment_.super.setSort(sort, reverse);
                }
            }, 0L);
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<TaskListFragment_.FragmentBuilder_, TaskListFragment> {

        /**
         * Builds the subclass so the injection and threading done here apply; the return type is
         * the base class.
         */
        @Override
        public TaskListFragment build() {
            TaskListFragment_ fragment_ = new TaskListFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public TaskListFragment_.FragmentBuilder_ openPhoto(boolean openPhoto) {
            args.putBoolean(OPEN_PHOTO_ARG, openPhoto);
            return this;
        }

        public TaskListFragment_.FragmentBuilder_ taskId(long taskId) {
            args.putLong(TASK_ID_ARG, taskId);
            return this;
        }
    }
}

/*
 * Shows the user's tasks in a swipe-to-refresh list with action bar tabs, where each tab holds a
 * predicate that filters the tasks and a stored sort key picks the comparator. Data arrives
 * through setTasks, which keeps the raw lists; tab and sort changes rebuild or resort the adapter
 * from those lists through updateAdapter and setSort. The current user's settings decide which
 * menu buttons show, which sort options exist and whether drag-and-drop reordering is on; a drop
 * rewrites order indexes and saves the changed tasks in the background. Clicks and menu actions
 * are posted to the default EventBus, and events from it toggle menu items, the All tab and the
 * screen mode. Preferences keep the selected tab, the sort key and its reverse flag between runs.
 */
package eu.rallanor.task.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.mobeta.android.dslv.DragSortListView;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.dao.User;
import eu.rallanor.data.Settings;
import eu.rallanor.events.HomeButtonPressedEvent;
import eu.rallanor.events.ObjectsSelectetedEvent;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.receivers.events.InternetEvent;
import eu.rallanor.task.TaskActivity;
import eu.rallanor.task.TaskActivityPreferences_;
import eu.rallanor.task.TaskComparators;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskPredicates;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.adapters.TaskAdapter;
import eu.rallanor.task.adapters.TaskListAdapter;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.ShowTasksOnMapEvent;
import eu.rallanor.task.event.TaskAccessRightsEvent;
import eu.rallanor.task.event.TaskAddEvent;
import eu.rallanor.task.event.TaskClickedEvent;
import eu.rallanor.task.event.TaskDeleteRequestEvent;
import eu.rallanor.task.event.TaskEditEvent;
import eu.rallanor.task.event.TaskFilterByObjectEvent;
import eu.rallanor.task.event.TaskFilterByObjectResetEvent;
import eu.rallanor.task.event.TaskSelectionChangedEvent;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.MenuUtils;
import eu.rallanor.utils.Utils;
import eu.rallanor.view.SwipeRefreshListFragment;
import eu.cyvevel.utils.DialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.OptionsMenuItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
@OptionsMenu({ R.menu.task_menu })
public class TaskListFragment extends SwipeRefreshListFragment implements ActionBar.TabListener,
        SearchView.OnQueryTextListener, OnBackPressable, AdapterView.OnItemLongClickListener {

    // Screen state: a long press enters DELETE, which shows the delete item, and an object
    // selection event enters FILTER; back press returns to MAIN from either.
    public enum Mode {
        MAIN,
        DELETE,
        FILTER
    }

    private static final String TAG = "TaskListFragment";

    // Sort key to comparator, shared by every instance because it is static. initTaskSort fills it
    // in the order the settings list the keys, and the sort dialog maps a chosen row back to an
    // entry by iteration position, so it relies on this map and mSortItems being filled in the
    // same loop. While it is empty, setSort does nothing.
    private static final LinkedHashMap<String, Comparator<Task>> SORTERS = new LinkedHashMap<>();

    @OptionsMenuItem(R.id.add)
    MenuItem mTaskCreate;

    @OptionsMenuItem(R.id.editTask)
    MenuItem mTaskEdit;

    @OptionsMenuItem(R.id.show_on_map)
    MenuItem mTaskShowOnMap;

    @OptionsMenuItem(R.id.sort)
    MenuItem mTaskSort;

    @OptionsMenuItem(R.id.filter)
    MenuItem mTaskFilter;

    @OptionsMenuItem(R.id.delete)
    MenuItem mTaskDelete;

    @OptionsMenuItem(R.id.search)
    MenuItem mTaskSearch;

    @StringRes(R.string.task_select)
    String task_select;

    @StringRes(R.string.task_order_index)
    String task_order_index;

    @StringRes(R.string.task_name)
    String task_name;

    @StringRes(R.string.task_created_date)
    String task_created_date;

    @StringRes(R.string.task_date_to)
    String task_date_to;

    @StringRes(R.string.task_priority)
    String task_priority;

    @StringRes(R.string.task_status)
    String task_status;

    @StringRes(R.string.task_object_name)
    String task_object_name;

    @StringRes(R.string.task_complete_date)
    String task_complete_date;

    @StringRes(R.string.task_vip)
    String task_vip;

    @Pref
    TaskActivityPreferences_ mPrefs;

    @Bean
    UserManager mUserManager;

    @Bean
    TaskSync mTaskSync;

    @Bean
    AccessManager mAccessManager;

    @Bean
    TaskTemplateGenerator mTemplate;

    @Bean
    StatusGroupManager mManager;

    // Saved with the instance state so a recreated fragment keeps DELETE or FILTER mode.
    @InstanceState
    Mode mMode = Mode.MAIN;

    TabModel mTabModel;

    @FragmentArg
    boolean openPhoto;

    // Zero means there is no task to open; a non-zero id makes checkArguments open that task's
    // details at start.
    @FragmentArg
    long taskId = 0;

    @Bean
    NetworkManager mNetworkManager;

    @Bean
    UserSettingsManager mSettingsManager;

    // Filled by setTasks from its child argument; shown in the normal mode and reordered by the
    // drop listener. Final, so it is cleared and refilled in place.
    private final List<Task> mTasks = new ArrayList<Task>();

    // Filled by setTasks from its parent argument; displayed instead of mTasks when isKlasDeil()
    // is true.
    private final List<Task> mTasksWithChild = new ArrayList<Task>();

    private Runnable mListFilterer;

    private String m_prevText = "";

    private String[] mSortItems;

    @Bean
    TaskListAdapter mAdapter;

    @Bean
    TaskDataSource mTaskDataSource;

    private TaskAdapterComparator mTaskAdapterComparator;

    // Current search text; while it is non-empty, pull-to-refresh is cancelled at once.
    private String mQueryString = "";

    private Handler mHandler = new Handler();

    // Held weakly so the fragment does not keep a shown error dialog alive; onDestroy hands it to
    // DialogUtils.destroy.
    private WeakReference<Dialog> mDialog;

    private Task mTaskViewed;

    @AfterViews
    void init() {
        // Tabs come first: adding the first tab already fires onTabSelected, which filters empty
        // lists and skips sorting if SORTERS has not been filled yet.
        initActionBar();
        initUserSettings();
        setupListView(getListView());

        // The map item stays disabled until a TaskSelectionChangedEvent reports a non-empty
        // selection; it is null if the menu has not been created.
        if (mTaskShowOnMap != null) {
            mTaskShowOnMap.setEnabled(false);
            MenuUtils.updateMenuItemIcon(mTaskShowOnMap);
        }

        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A list narrowed by search is not refreshed; the spinner is stopped straight
                // away.
                if (!mQueryString.isEmpty()) {
                    setRefreshing(false);
                    return;
                }

                // The spinner stays on while syncing; setTasks is where this class turns it off
                // again.
                setRefreshing(true);

                if (mNetworkManager.isNetworkAvailable()) {
                    mTaskSync.sync(false, true);
                } else {
                    // Offline there is nothing to sync, so the spinner is shown for one second and
                    // then hidden.
                    getSwipeRefreshLayout().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });

        initDragAndDrop();

        setColorScheme(
                R.color.blue_bright,
                R.color.green_light,
                R.color.orange_light,
                R.color.red_light
        );

        checkAccess();

        checkArguments();
    }

    private void initUserSettings() {
        // Called from init and again from onCreateOptionsMenu; when no settings are available,
        // buttons and sorters are left as they are.
        if (mSettingsManager != null) {
            Settings settings = mSettingsManager.getCurrentUserSettings();
            if (settings != null) {
                initTaskButtons(settings);
                initTaskSort(settings);
            }
        }
    }

    private void initTaskSort(Settings settings) {

        // The "vip" option compares with vipComparator first and falls back to order index only
        // when that comparison is a tie.
        Comparator<Task> vipComparator = TaskComparators.createVipComparator(mTemplate);

        Ordering<Task> ordering = Ordering.compound(Arrays.asList(
                vipComparator,
                TaskComparators.ORDER_INDEX_COMPARATOR
        ));

        // Settings key to a (dialog label, comparator) pair; only keys named in the user's
        // taskSort setting reach SORTERS and the dialog.
        Map<String, Pair<String, Comparator<Task>>> sorterMap = new HashMap<>();

        // Creation date and, below, completion date use the reverse of their comparators.
        sorterMap.put("create_date", new Pair<String, Comparator<Task>>(task_created_date, Collections.reverseOrder(
                TaskComparators.CREATED_DATE_COMPARATOR)));
        sorterMap.put("name", new Pair<String, Comparator<Task>>(task_name, TaskComparators.NAME_COMPARATOR));
        sorterMap.put("date_to", new Pair<String, Comparator<Task>>(task_date_to, TaskComparators.DATE_TO_COMPARATOR));
        sorterMap.put("priority", new Pair<String, Comparator<Task>>(task_priority, TaskComparators.PRIORITY_COMPARATOR));
        sorterMap.put("order_index",
                new Pair<String, Comparator<Task>>(task_order_index, TaskComparators.ORDER_INDEX_COMPARATOR));
        sorterMap.put("status",
                new Pair<String, Comparator<Task>>(task_status, TaskComparators.createStatusComparator(mManager)));
        sorterMap.put("target",
                new Pair<String, Comparator<Task>>(task_object_name, TaskComparators.OBJECT_NAME_COMPARATOR));
        sorterMap.put("complete_date",
                new Pair<String, Comparator<Task>>(task_complete_date, Collections.reverseOrder(
                        TaskComparators.FINISH_DATE_COMPARATOR)));
        sorterMap.put("vip", new Pair<String, Comparator<Task>>(task_vip, ordering));

        List<String> sortColumns = new ArrayList<>();

        // Keys are split on commas without trimming, so "priority,name" gives two options with
        // Priority listed first, while " name" with a leading space matches nothing and is
        // skipped.
        for (String column : Splitter.on(",").split(settings.userSettings.uiSettings.taskSort)) {
            Pair<String, Comparator<Task>> sorter = sorterMap.get(column);
            if (sorter != null) {
                sortColumns.add(sorter.first);
                // Repeated calls replace the comparator of an existing key without moving it,
                // since a LinkedHashMap keeps the position of the first insertion.
                SORTERS.put(column, sorter.second);
            }
        }
        // Labels in the same order as the keys just added; onSortClick shows them as dialog rows.
        mSortItems = sortColumns.toArray(new String[0]);
    }

    private void initTaskButtons(Settings settings) {
        // Menu items are null until the options menu exists; onCreateOptionsMenu calls this again
        // once they are injected.
        if (mTaskCreate != null) {
            Map<String, MenuItem> buttonMap = new HashMap<>();

            buttonMap.put("create", mTaskCreate);
            buttonMap.put("edit", mTaskEdit);
            buttonMap.put("show", mTaskShowOnMap);
            buttonMap.put("sort", mTaskSort);
            buttonMap.put("filter", mTaskFilter);
            buttonMap.put("delete", mTaskDelete);
            buttonMap.put("search", mTaskSearch);

            // Only listed buttons are made visible; unknown names are ignored and unlisted items
            // keep the visibility the menu resource gives them.
            for (String button : Splitter.on(",").split(settings.userSettings.uiSettings.taskButtons)) {
                if (buttonMap.containsKey(button)) {
                    buttonMap.get(button).setVisible(true);
                }
            }

        }
    }

    @Override
    public void setListAdapter() {
        // Set only once, so the retained adapter and its rows are not replaced on later calls.
        if (getListAdapter() == null) {
            setListAdapter(mAdapter);
        }
    }

    private void checkArguments() {
        // The cast requires the host activity to be a TaskActivity.
        if (taskId != 0)
            ((TaskActivity) getActivity()).openDetails(taskId, openPhoto);
    }

    void checkAccess() {
        if (mTaskDelete != null) {
            // Delete follows the "task/delete" right; create and edit depend on "task/create" and
            // connectivity through checkTaskCreateButton.
            mTaskDelete.setEnabled(mAccessManager.can("task/delete"));
            MenuUtils.updateMenuItemIcon(mTaskDelete);
        }

        checkTaskCreateButton(mNetworkManager.isNetworkAvailable());
    }

    void setupListView(ListView listView) {
        listView.setOnItemLongClickListener(this);
        listView.setTextFilterEnabled(true);
    }

    void initDragAndDrop() {
        DragSortListView listView = (DragSortListView) getListView();
        // Dragging is on only when enableTaskMove is exactly the string "1"; any other value,
        // including null, turns dragging off.
        if ("1".equals(mSettingsManager.getCurrentUserSettings().userSettings.taskSettings.enableTaskMove)) {

            listView.setDragListener(new DragSortListView.DragListener() {
                @Override
                public void drag(int from, int to) {
                    // Starting a drag switches to order index sorting, so visible positions follow
                    // order index, the order the drop handler computes with.
                    if (!"order_index".equals(mPrefs.task_list_sort_str().get())) {
                        setSort("order_index");
                    }
                }
            });

            listView.setDropListener(new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {

                    TaskAdapter fromItem = mAdapter.getItem(from);
                    TaskAdapter toItem = mAdapter.getItem(to);

                    Task fromTask = fromItem.mTask;
                    Task toTask = toItem.mTask;

                    // The trailing row carries no task, so it can be neither moved nor a drop
                    // target.
                    if (fromTask == null || toTask == null)
                        return;

                    List<Task> list = Lists.newArrayList();

                    // A copy sorted by order index; start and end are the positions of the dragged
                    // and the target task in it.
                    List<Task> sortedTasks = Lists.newArrayList(mTasks);
                    Collections.sort(sortedTasks, TaskComparators.ORDER_INDEX_COMPARATOR);

                    int start = sortedTasks.indexOf(fromTask);
                    int end = sortedTasks.indexOf(toTask);

                    // The dragged task takes the target's index and the tasks in between shift by
                    // one. Example: indexes 1 to 5 at positions 0 to 4, dragging position 1 onto
                    // position 3 gives the dragged task 4 and lowers positions 2 and 3 from 3 and
                    // 4 to 2 and 3.
                    fromTask.setOrderIndex(toTask.getOrderIndex());

                    list.add(fromTask);

                    if (start < end) {
                        while (++start <= end) {

                            Task task = sortedTasks.get(start);
                            if (task != null) {
                                task.setOrderIndex(task.getOrderIndex() - 1);
                                list.add(task);
                            }
                        }
                    } else {
                        // Moving up: tasks from the target position to just above the old one each
                        // move down a place; dragging position 3 (index 4) onto position 1 (index
                        // 2) gives it 2 and raises the old 2 and 3 to 3 and 4.
                        while (end < start) {

                            Task task = sortedTasks.get(end);
                            if (task != null) {
                                task.setOrderIndex(task.getOrderIndex() + 1);
                                list.add(task);
                            }
                            end++;
                        }
                    }

                    // Resorts with the new indexes, then persists only the tasks whose index
                    // changed.
                    setSort("order_index");
                    save(list.toArray(new Task[0]));
                }
            });
        } else {
            getController().setSortEnabled(false);
            listView.setDragEnabled(false);
        }
    }

    @Background
    void save(Task... tasks) {
        try {
            Log.v("SYNCTEST", "saving from list fragment");
            mTaskDataSource.save(false, tasks);
        } catch (JsonProcessingException e) {
            Log.e(TAG, "Error", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so fields such as the task lists and tab model
        // outlive activity recreation.
        setRetainInstance(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The trailing row has no task, so clicking it posts nothing.
        TaskAdapter taskAdapter = mAdapter.getItem(position);

        if (taskAdapter.mTask != null) {
            EventBus.getDefault().post(new TaskClickedEvent(taskAdapter.mTask));
        }
    }

    void initActionBar() {
        // Read before any tab is added, since adding the first tab selects it and stores its index.
        int storedTab = mPrefs.task_list_tab().get();
        ActionBar bar = setupActionBar();

        // The model decides where the All tab goes; CleanRTabModel places it one position later
        // because that branch adds two tabs before the archive.
        if (mUserManager.isCleanR())
            mTabModel = new CleanRTabModel(bar);
        else
            mTabModel = new TabModel(bar);

        Predicate<Task> archivedPredicate = TaskPredicates.archived(mManager);
        Predicate<Task> onMePredicate = createAssignedToMePredicate();
        Predicate<Task> childPredicate = createCreatedByMeOrAssignedToMePredicate();

        // Every branch excludes archived tasks from its first tabs; the CleanR branch splits the
        // user's tasks into a non-problem tab and a problem tab.
        if (mUserManager.isCleanR()) {
            Predicate<Task> toMePredicateWithoutArchived = Predicates.and(onMePredicate, Predicates
                    .not(archivedPredicate));
            Predicate<Task> problemPredicate = TaskPredicates.problem(mManager);
            Predicate<Task> onMePredicate2 = Predicates.and(toMePredicateWithoutArchived,
                    Predicates.not(problemPredicate));
            Predicate<Task> problemPredicate2 = Predicates.and(toMePredicateWithoutArchived, problemPredicate);
            mTabModel.addTab(R.string.task_assigned_to_me, this, onMePredicate2);
            mTabModel.addTab(R.string.task_problem, this, problemPredicate2);
        } else if (mUserManager.isKlasDeil()) {
            mTabModel.addTab(R.string.task_assigned_to_me, this,
                    Predicates.and(childPredicate, Predicates.not(archivedPredicate)));
        } else {
            mTabModel.addTab(R.string.task_assigned_to_me, this,
                    Predicates.and(onMePredicate, Predicates.not(archivedPredicate)));
        }

        // Archive is added after the leading tabs and the All tab is inserted before it, so it
        // stays last, which getArchiveTabPosition relies on.
        mTabModel.addTab(R.string.task_archive, this, archivedPredicate);

        if (shouldShowAllTab())
            mTabModel.addAllTab(this, Predicates.not(archivedPredicate));

        int tab = storedTab;
        // A stored index beyond the current tabs, such as 2 for an All tab no longer shown, leaves
        // the first tab selected.
        if (tab < mTabModel.getTabCount()) {
            mTabModel.select(tab);
        }
    }

    private ActionBar setupActionBar() {
        ActionBar bar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        bar.removeAllTabs();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setDisplayShowTitleEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);
        return bar;
    }

    private Predicate<Task> createAssignedToMePredicate() {
        // -1 is used when nobody is logged in; otherwise the long user id is narrowed to int.
        Integer userId = -1;
        User currentUser = mUserManager.getLoggedInUser();
        if (currentUser != null) {
            userId = Long.valueOf(currentUser.getUserId()).intValue();
        }
        return TaskPredicates.assignedToMe(userId);
    }

    private Predicate<Task> createCreatedByMeOrAssignedToMePredicate() {
        Integer userId = -1;
        User currentUser = mUserManager.getLoggedInUser();
        if (currentUser != null) {
            userId = Long.valueOf(currentUser.getUserId()).intValue();
        }
        return TaskPredicates.createdByMeOrAssignedToMe(userId, mTaskDataSource);
    }

    public void onEventMainThread(TaskSelectionChangedEvent event) {
        mTaskShowOnMap.setEnabled(!event.selectedTasks.isEmpty());
        MenuUtils.updateMenuItemIcon(mTaskShowOnMap);
    }

    public void onEventMainThread(ObjectsSelectetedEvent event) {
        // FILTER mode begins only when objects have actually been chosen, not when the filter item
        // is clicked.
        mMode = Mode.FILTER;
    }

    private static class TabModel {

        /**
         * Kept in the same order as the action bar tabs, so a tab position indexes its predicate;
         * the positional addTab inserts into both at the same index.
         */
        protected final List<Predicate<Task>> mFilters = new ArrayList<Predicate<Task>>();

        /**
         * Keeps addAllTab from adding a second All tab when the access event arrives again.
         */
        private boolean mHaveAllTab = false;

        protected ActionBar mActionBar;

        public TabModel(ActionBar bar) {
            Preconditions.checkNotNull(bar);
            mActionBar = bar;
            mActionBar.removeAllTabs();
        }

        public void addTab(int title, ActionBar.TabListener listener, Predicate<Task> filter) {
            mFilters.add(filter);
            mActionBar.addTab(mActionBar.newTab().setText(title).setTabListener(listener));
        }

        public void addTab(int title, int position, ActionBar.TabListener listener, Predicate<Task> filter) {
            mFilters.add(position, filter);
            mActionBar.addTab(mActionBar.newTab().setText(title).setTabListener(listener), position);
        }

        public int getTabCount() {
            return mActionBar.getTabCount();
        }

        public void select(int index) {
            mActionBar.selectTab(mActionBar.getTabAt(index));
        }

        public void addAllTab(ActionBar.TabListener listener, Predicate<Task> filter) {
            if (!mHaveAllTab) {
                addTab(R.string.task_assigned_to_all, getAllTabIndex(), listener, filter);
                mHaveAllTab = true;
            }
        }

        /**
         * Returns the index of 'All' tab (if active).
         * 
         * @return the index of 'All' tab (if active), must be below archived
         *         tab.
         */
        protected int getAllTabIndex() {
            // Default layout: first tab at 0, All at 1, which pushes Archive to 2.
            return 1;
        }

        public Predicate<Task> getFilter(int index) {
            if (index < 0 || index >= mFilters.size()) {
                // An out-of-range index falls back to the first tab's filter instead of throwing.
                return mFilters.get(0);
            }
            return mFilters.get(index);
        }
    }

    private static class CleanRTabModel extends TabModel {
        public CleanRTabModel(ActionBar bar) {
            super(bar);
        }

        /**
         * Returns the index of 'All' tab (if active).
         * 
         * @return the index of 'All' tab (if active), must be below archived
         *         tab.
         */
        @Override
        protected int getAllTabIndex() {
            // Two leading tabs (assigned and problem), so All goes to 2 and Archive moves to 3.
            return 2;
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    private boolean shouldShowAllTab() {
        // Reads the last posted access event, if any; without one no All tab is added here, but
        // the event handler below can add it later.
        TaskAccessRightsEvent event = EventBus.getDefault().getStickyEvent(TaskAccessRightsEvent.class);
        if (event != null) {
            return shouldShowAllTab(event);
        }
        return false;
    }

    private boolean shouldShowAllTab(TaskAccessRightsEvent event) {
        // An access level above 1, such as 2, shows the All tab; 0 or 1 do not.
        return event.getAccess() > 1;
    }

    public void onEventMainThread(TaskAccessRightsEvent event) {
        // addAllTab ignores repeats, so a repeated event adds nothing.
        if (shouldShowAllTab(event))
            mTabModel.addAllTab(this, Predicates.not(TaskPredicates.archived(mManager)));
    }

    public void onEventMainThread(InternetEvent event) {
        checkTaskCreateButton(event.isConnected());
    }

    private void checkTaskCreateButton(boolean isConnected) {
        if (mTaskCreate != null) {

            boolean accessRight = mAccessManager.can("task/create");

            // Online, create and edit both follow the "task/create" right; offline they
            // additionally need allowOfflineTaskCreate to equal 1.
            if (isConnected) {
                mTaskCreate.setEnabled(accessRight);
                mTaskEdit.setEnabled(accessRight);
            } else {
                mTaskCreate.setEnabled(accessRight
                        && mSettingsManager.getCurrentUserSettings().userSettings.programSettings.allowOfflineTaskCreate == 1);
                mTaskEdit.setEnabled(accessRight
                        && mSettingsManager.getCurrentUserSettings().userSettings.programSettings.allowOfflineTaskCreate == 1);
            }
            MenuUtils.updateMenuItemIcon(mTaskCreate);
            MenuUtils.updateMenuItemIcon(mTaskEdit);
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Leaving the last tab, the archive, restores the sort saved by onTabSelected when it was
        // entered.
        int archivedIndex = getArchiveTabPosition();
        if (tab.getPosition() == archivedIndex) {
            mPrefs.edit().task_list_sort_str().put(mPrefs.task_list_prev_sort().get()).apply();
            mPrefs.edit().task_list_prev_sort().remove();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.hideSoftKeyboard(getActivity());
    }

    @Override
    public void onDestroy() {
        // Detaches and drops the adapter and closes any error dialog before the fragment is
        // destroyed.
        setListAdapter(null);
        mAdapter = null;
        DialogUtils.destroy(mDialog);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // While attached, the onEventMainThread handlers receive posted events on the main thread;
        // onDetach undoes the registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        try {
            // A failure to unregister is logged and does not stop detaching.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        super.onDetach();
    }

    // With REUSE the body runs at once when called on the UI thread and is posted there otherwise.
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void setTasks(List<Task> child, List<Task> parent, Task viewed, int position, int offset) {

        mTaskViewed = viewed;
        setRefreshing(false);

        // Both lists are replaced, not merged; a null argument leaves its list empty.
        mTasks.clear();
        mTasksWithChild.clear();

        if (child != null) {
            mTasks.addAll(child);
        }

        if (parent != null) {
            mTasksWithChild.addAll(parent);
        }

        FragmentActivity activity = getActivity();

        // Without a child list or an attached activity the adapter keeps its rows, though the
        // lists and scroll position still update.
        if (child != null && activity != null) {
            // The stored tab is used; onTabSelected keeps it in step with the selected tab.
            int tab = mPrefs.task_list_tab().get();

            if (mUserManager.isKlasDeil()) {
                updateAdapter(parent, tab);
            } else {
                updateAdapter(child, tab);
            }
        }

        scrollTo(position, offset);
    }

    private void updateAdapter(List<Task> list, int tab) {
        updateAdapter(list, tab, "");
    }

    private void updateAdapter(List<Task> list, int tab, String sort) {
        // -1 skips rebuilding and only resorts; an index past the existing tabs falls back to the
        // first tab.
        if (tab != -1) {

            if (tab >= mTabModel.getTabCount())
                tab = 0;

            Predicate<Task> filter = mTabModel.getFilter(tab);

            // Change notifications are off while rows are added one by one; the
            // notifyDataSetChanged at the end of setSort redraws once.
            mAdapter.setNotifyOnChange(false);
            mAdapter.clear();

            List<TaskAdapter> dataList = new ArrayList<>();

            if (list != null) {
                for (Task task : Iterables.filter(list, filter)) {
                    TaskAdapter taskA = new TaskAdapter(task);
                    mAdapter.add(taskA);
                    dataList.add(taskA);
                }

                // A row without a task is appended after the filtered tasks whenever a list is
                // given, even an empty one; clicks, drops and the comparator handle it separately.
                TaskAdapter taskA = new TaskAdapter();
                mAdapter.add(taskA);
                dataList.add(taskA);
            }

            mAdapter.setItems(dataList);
            mAdapter.setNotifyOnChange(true);
        }

        // An explicit sort is saved with reverse cleared; otherwise the stored key, default
        // "order_index", is applied with its stored reverse flag.
        if (!Strings.isNullOrEmpty(sort)) {
            setSort(sort);
        }else{
            setSort(mPrefs.task_list_sort_str().getOr("order_index"), mPrefs.task_list_sort_reverse().get());
        }

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (tab != null) {
            // Saved so setTasks filters by this tab when new data arrives.
            mPrefs.edit().task_list_tab().put(tab.getPosition()).apply();

            int archivedIndex = getArchiveTabPosition();
            // Entering the archive saves the current sort and switches to completion date. The
            // archivedIndex > 0 check matters while tabs are being added: after the first addTab
            // the only tab is at 0 and counts as last, yet it is not the archive.
            if (tab.getPosition() == archivedIndex && archivedIndex > 0) {
                mPrefs.edit().task_list_prev_sort().put(mPrefs.task_list_sort_str().get()).apply();
                mPrefs.edit().task_list_sort_str().put("complete_date").apply();
            }

            int position = tab.getPosition();

            if (mUserManager.isKlasDeil()) {
                // Rebuilds from whichever list the mode displays, filtered by the newly selected
                // tab.
                updateAdapter(mTasksWithChild, position);
            } else {
                updateAdapter(mTasks, position);
            }
        }
    }

    private int getArchiveTabPosition() {
        return mTabModel.getTabCount() - 1;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Storing the text blocks pull-to-refresh until the search is cleared; the adapter filter
        // is applied at once.
        mQueryString = s;

        if (mListFilterer != null)
            mHandler.removeCallbacks(mListFilterer);

        m_prevText = s;

        applyFilter(s);
        return true;
    }

    void applyFilter(String text) {
        mAdapter.getFilter().filter(text);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are injected by now, so the button and sort setup that init may have skipped
        // runs here.
        initUserSettings();

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(mTaskSearch);
        searchView.setQueryHint(getResources().getString(R.string.task_search_hint));
        searchView.setOnQueryTextListener(this);
        // The delete item is visible only in DELETE mode, which a long press enters.
        mTaskDelete.setVisible(mMode == Mode.DELETE);

        if (mAccessManager != null) {
            mTaskDelete.setEnabled(mAccessManager.can("task/delete"));
            MenuUtils.updateMenuItemIcon(mTaskDelete);
        }
    }

    @OptionsItem(R.id.sort)
    void onSortClick() {

        final String currentSort = mPrefs.task_list_sort_str().get();
        // Position of the current key in SORTERS, or -1 when it is missing, which leaves no dialog
        // row checked.
        int checkedItem = Iterables.indexOf(SORTERS.entrySet(), new Predicate<Map.Entry<String, Comparator<Task>>>() {

            @Override
            public boolean apply(Map.Entry<String, Comparator<Task>> entry) {
                return currentSort.equals(entry.getKey());
            }

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.task_sort)
                .setSingleChoiceItems(mSortItems, checkedItem, mDialogClickListener);

        builder.create().show();
    }

    private final DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The row index picks the SORTERS entry at the same iteration position; setSort saves
            // that key and clears reverse.
            Map.Entry<String, Comparator<Task>> entry = Iterables.get(SORTERS
                    .entrySet(), which);
            setSort(entry.getKey());
            dialog.dismiss();
        }
    };

    @OptionsItem(R.id.add)
    void onAddTaskClick() {
        EventBus.getDefault().post(new TaskAddEvent());
    }

    @OptionsItem(R.id.editTask)
    void onEditTaskClick() {
        EventBus.getDefault().post(new TaskEditEvent());
    }

    @OptionsItem(R.id.show_on_map)
    void onShowOnMapClick() {
        Set<Task> selectedItems = mAdapter.getSelectedTasks();

        // Without a selection, the task_select string is shown as a toast.
        if (selectedItems.size() > 0)
            EventBus.getDefault().post(new ShowTasksOnMapEvent(selectedItems));
        else
            Toast.makeText(getActivity(), task_select, Toast.LENGTH_SHORT).show();

    }

    @UiThread
    void showError(String error) {
        Activity activity = getActivity();
        // Skipped when detached or when the activity is finishing, since the dialog needs a live
        // window.
        if (activity != null && !activity.isFinishing()) {
            mDialog = new WeakReference<>(DialogUtils.showErrorDialog(activity, error));
        }
    }

    @OptionsItem(android.R.id.home)
    void onHomeClick() {
        EventBus.getDefault().post(new HomeButtonPressedEvent());
    }

    @OptionsItem(R.id.filter)
    void onFilterClick() {
        // In FILTER mode the item resets the object filter; otherwise it only requests one, and
        // FILTER mode starts when ObjectsSelectetedEvent arrives.
        if (mMode == Mode.FILTER) {
            EventBus.getDefault().post(new TaskFilterByObjectResetEvent());
            mMode = Mode.MAIN;
        } else {
            EventBus.getDefault().post(new TaskFilterByObjectEvent());
        }
    }

    @OptionsItem(R.id.delete)
    void onDeleteTaskClick() {
        // The selection is copied into the event before it is cleared, so clearing does not empty
        // the posted list.
        EventBus.getDefault().post(new TaskDeleteRequestEvent(Lists.newArrayList(mAdapter.getSelectedTasks())));
        mAdapter.getSelectedTasks().clear();
    }

    void setSort(String sort) {
        // Null or empty keys are ignored; a new key is stored with reverse reset to false.
        if (Strings.isNullOrEmpty(sort))
            return;

        mPrefs.edit().task_list_sort_str().put(sort).task_list_sort_reverse().put(false).apply();

        setSort(sort, false);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void setSort(String sort, boolean reverse) {
        // Nothing to sort with until initTaskSort has filled SORTERS.
        if (SORTERS.isEmpty())
            return;

        Comparator<Task> comparator = SORTERS.get(sort);

        // An unknown key, such as a stored "vip" no longer in the settings, falls back to
        // "order_index", or else the first key; the fallback goes through setSort(String), which
        // also stores it, and the recursion ends because that key is present.
        if (comparator == null) {
            if (SORTERS.containsKey("order_index")) {
                setSort("order_index");
            } else {
                setSort(SORTERS.keySet().iterator().next());
            }
            return;
        }

        if (mAdapter != null) {
            // Created once and reused; only its base comparator changes between calls.
            if (mTaskAdapterComparator == null) {
                mTaskAdapterComparator = new TaskAdapterComparator(mManager, null);
            }
            // In this mode the chosen key is ignored: a hierarchical order from the data source is
            // used without the running-first grouping.
            if (mUserManager.isKlasDeil()) {
                mTaskAdapterComparator.mIgnoreStatus = true;
                mTaskAdapterComparator.mBase = TaskComparators.createHierarchicalComparator(mTaskDataSource);
            } else {
                mTaskAdapterComparator.mBase = comparator;
            }

            // Reversing wraps the whole adapter comparator, so the running-first grouping and the
            // task-less row are flipped along with the base order.
            if (reverse) {
                mAdapter.sort(Collections.reverseOrder(mTaskAdapterComparator));
            } else {
                mAdapter.sort(mTaskAdapterComparator);
            }
        }

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private static class TaskAdapterComparator implements Comparator<TaskAdapter> {

        /**
         * Orders tasks within a group; setSort replaces it before each sort.
         */
        private Comparator<Task> mBase;

        private final StatusGroupManager mManager;

        /**
         * When true, only mBase orders tasks and the row without a task goes last.
         */
        private boolean mIgnoreStatus = false;

        public TaskAdapterComparator(StatusGroupManager manager, Comparator<Task> base) {
            mManager = manager;
            mBase = base;
        }

        // Running tasks come first, then the item without a task, then the rest.
        @Override
        public int compare(TaskAdapter lhs, TaskAdapter rhs) {
            // The hierarchical mode skips the running-first grouping, and the item without a
            // task sorts after every task.
            if (mIgnoreStatus) {
                if (lhs.mTask != null && rhs.mTask != null) {
                    return mBase.compare(lhs.mTask, rhs.mTask);
                } else {
                    return lhs.mTask == null ? (rhs.mTask == null ? 0 : 1) : -1;
                }
            }

            Task lhsTask = lhs.mTask;
            Task rhsTask = rhs.mTask;

            if (lhsTask == null) {
                if (rhsTask == null) {
                    return 0;
                } else {
                    // Running means elapsed time above zero or a processing status; a running task
                    // sorts before the task-less row and a non-running one after it.
                    if (rhsTask.getElapsedTime() > 0 || mManager.isProcessing(rhsTask)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            } else {
                if (rhsTask == null) {
                    if (lhsTask.getElapsedTime() > 0 || mManager.isProcessing(lhsTask)) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    boolean lhsRunning = lhsTask.getElapsedTime() > 0 || mManager.isProcessing(lhsTask);
                    boolean rhsRunning = rhsTask.getElapsedTime() > 0 || mManager.isProcessing(rhsTask);
                    // a ^ b ^ true is true when both tasks are running or both are not, so mBase
                    // decides; for true ^ false ^ true the result is false and the running side
                    // goes first.
                    if (lhsRunning ^ rhsRunning ^ true) {
                        return mBase.compare(lhs.mTask, rhs.mTask);
                    } else {
                        if (lhsRunning) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only MAIN returns true; any other mode goes back to MAIN and returns false, and FILTER
        // also resets the object filter.
        switch (mMode) {
            case MAIN:
                return true;
            case DELETE:
                break;
            case FILTER:
                EventBus.getDefault().post(new TaskFilterByObjectResetEvent());
                break;
        }
        mMode = Mode.MAIN;
        // Rebuilding the menu hides the delete item again, and checkAccess reapplies the access
        // rights.
        getActivity().supportInvalidateOptionsMenu();
        checkAccess();
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so no item click follows; the rebuilt menu then
        // shows the delete item.
        mMode = Mode.DELETE;
        getActivity().supportInvalidateOptionsMenu();
        checkAccess();
        return true;
    }

    public void scrollTo(Integer position, Integer top) {
        // A negative position, such as -1, leaves the list where it is.
        if (position >= 0) {
            getListView().setSelectionFromTop(position, top);
        }
    }

}

/*
 * Builds and runs the main tab screen after login: map, tasks, messages, contacts, settings and
 * post-service tabs, with tab visibility set from the current user's settings. Alerts that stay on
 * screen report missing network or GPS and running task synchronization, and EventBus events from
 * elsewhere drive tab selection, login, logout and closing. The tabs list records the order in
 * which specs were added, so the widget position of each tab can be found later. onCreate
 * registers for events, init builds the tabs once the views exist, and onResume rechecks the
 * alerts and looks for a task still being processed.
 */
package eu.rallanor.activities;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.dao.User;
import eu.rallanor.data.ApplicationState;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.events.CleanMapEvent;
import eu.rallanor.events.CloseTabActivityEvent;
import eu.rallanor.events.LoginEvent;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.events.NotifyUpdateApplicationEvent;
import eu.rallanor.events.TabSelectionEvent;
import eu.rallanor.events.TaskSynchronizationEvent;
import eu.rallanor.events.TimeEvent;
import eu.rallanor.managers.ApplicationStateManager;
import eu.rallanor.managers.DeviceManager;
import eu.rallanor.managers.GroupManager;
import eu.rallanor.managers.MenuManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.messaging.activities.RecepientsActivity_;
import eu.rallanor.permissions.PermissionUtility;
import eu.rallanor.receivers.events.GpsEvent;
import eu.rallanor.receivers.events.InternetEvent;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.ShowTasksEvent;
import eu.rallanor.time.TimeSyncAdapter;
import eu.rallanor.tracking.sync.TrackingSyncAdapter;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsUpdatedEvent;
import eu.rallanor.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * The layout is injected through the EActivity annotation, and the annotated fields and beans are
 * filled in before the lifecycle methods below use them.
 */
@EActivity(R.layout.tab_host)
public class TabLayoutActivity extends TabActivity {

    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * paused.
     */
    public static boolean isVisible = false;

    private static final String TAG = "TabLayoutActivity";
    /**
     * These tags name the tab specs, and the tab change listener compares the selected tab name
     * against them.
     */
    public final static String TAB_MENU = "Menu";
    public final static String TAB_PROFILE = "Profile";
    public final static String TAB_MAP = "Map";
    public final static String TAB_MESSAGES = "Messages";
    public final static String TAB_OTHERS = "Others";
    public final static String TAB_TASKS = "Tasks";
    public final static String TAB_POST_SERVICE = "PostService";

    @Pref
    MapPostPref_ mPrefs;

    /**
     * Both are filled in init from the logged-in user and are used for the login toast and the
     * ACRA report data.
     */
    String mUserEmail;

    String mUsername;

    @Bean
    NetworkManager mNetworkManager;

    @Bean
    GroupManager mGroupManager;

    @Bean
    UserManager mUserManager;

    @SystemService
    LocationManager mLocationManager;

    /**
     * When present, the id is passed on to the map tab's intent and posted as a
     * ShowTaskWithRouteSelectorEvent in afterExtras.
     */
    @Extra(value = "showTask")
    Long taskId;

    @Bean
    DeviceManager mDeviceManager;

    @Bean
    ApplicationStateManager mApplicationStateManager;

    @SystemService
    NotificationManager mNotificationManager;

    /**
     * Holds the name last reported by the tab change listener, and starts at the map tab, which
     * the map tab's touch listener relies on.
     */
    private String selectedTab = TAB_MAP;

    /**
     * True only when the activity is created without saved state, so the login toast is not
     * repeated after a recreation.
     */
    private boolean mFirstRun = true;

    @StringRes(R.string.logged_in_as)
    String logged_in;

    /**
     * Created in init and read again by updateSettings, which looks up their widget positions.
     */
    TabHost.TabSpec mapspec;
    TabHost.TabSpec tracklistspec;
    TabHost.TabSpec menuspec;
    TabHost.TabSpec messagespec;
    TabHost.TabSpec postServiceSpec;

    /**
     * EventBus delivers this on the main thread, and the new settings are applied to tab
     * visibility.
     */
    public void onEventMainThread(UserSettingsUpdatedEvent event) {
        updateSettings(event.getSettings());
    }

    @Bean
    UserSettingsManager mSettingsManager;

    public TabHost mTabHost;

    /**
     * The order matches the order of addTab calls in setupTab, so indexOf gives the tab widget
     * child index; for example map 0, tasks 1, messages 2, contacts 3.
     */
    private final List<TabSpec> tabs = Lists.newArrayList();

    TabSpec taskspec;

    @StringRes(R.string.no_internet)
    String noInternet;

    @StringRes(R.string.no_wireless)
    String noWireless;

    @StringRes(R.string.no_gps)
    String noGps;

    /**
     * Kept so that a shown alert can be hidden before the check runs again, which stops alerts
     * from stacking.
     */
    Crouton mInternetCrouton;
    Crouton mGpsCrouton;

    @Bean
    MenuManager mMenuManager;

    @Bean
    TaskDataSource mTaskDataSource;

    /**
     * Each tab flag of 0 hides its tab and any other value shows it; the annotation runs this on
     * the UI thread whatever the caller's thread.
     */
    @UiThread
    void updateSettings(Settings settings) {
        final UserSettings.TabSettings tabSettings = settings.userSettings.tabSettings;

        hideTab(messagespec, tabSettings.messagingTab);
        hideTab(tracklistspec, tabSettings.userGroupsTab);
        hideTab(mapspec, tabSettings.mapTab);
        hideTab(menuspec, tabSettings.settingsTab);
        hideTab(taskspec, tabSettings.taskTab);
        hideTab(postServiceSpec, tabSettings.postServiceTab);
    }

    /**
     * Locks on the activity; a spec that is not in tabs gives index -1, and the null check skips
     * any position without a child view.
     */
    synchronized void hideTab(TabHost.TabSpec spec, int visible) {
        View tabView = mTabHost.getTabWidget().getChildTabViewAt(tabs.indexOf(spec));
        if (tabView != null) {
            tabView.setVisibility(visible == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Extra(value = "user_type")
    String user_type;

    /**
     * A non-empty list is posted as a set in afterExtras.
     */
    @Extra(value = "tasksToShow")
    ArrayList<Long> tasks;

    @Extra(value = "start_tracking")
    boolean start_tracking;

    /**
     * Asks for location, external storage and Bluetooth permissions, showing the given rationale
     * string.
     */
    @UiThread
    protected void requirePermissions() {
        PermissionUtility.requireLocationAndExternalStorageAndBluetoothPermissions(this, R.string.external_storage_location_permission_rationale);
    }

    /**
     * mFirstRun must be set here so that init, which runs once the views exist, can read it;
     * registering with EventBus last means events are only delivered after sync and time setup
     * have started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requirePermissions();
        super.onCreate(savedInstanceState);
        setupSyncAdapters();
        getTime();
        mFirstRun = savedInstanceState == null;
        EventBus.getDefault().register(this);
    }

    @Bean
    AccountManager mAccountManager;

    /**
     * An account is added first so there is one to sync with; if the list is still empty, no
     * periodic sync is scheduled.
     */
    void setupSyncAdapters() {
        mAccountManager.addAccount();

        if(!mAccountManager.getAccounts().isEmpty()) {
            final Account account = mAccountManager.getAccounts().get(0);
            // The tracking sync interval comes from the current tracking settings, so changing
            // those settings affects only syncs scheduled later.
            TrackingSyncAdapter.requestPeriodicSync(account, mTrackingSettingsManager.get().getSendInterval());
            // once per hour
            TimeSyncAdapter.requestPeriodicSync(account, 3600L);
        }
    }

    /**
     * Runs on a background thread because fetching the time may block, and the event is sticky so
     * subscribers that register later still receive the latest value.
     */
    @Background
    void getTime() {
        try {
            Log.v(TAG, "Fetching time");
            final long time = Utils.time();
            EventBus.getDefault().postSticky(new TimeEvent(time));
            Log.v(TAG, "Time fetched: " + new Date(time).toString());
        } catch (Throwable ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Also called again on LoginEvent, so it clears all tabs and the tabs list first, and each
     * call rebuilds them from scratch for the current user.
     */
    @AfterViews
    void init() {
        final User user = mUserManager.getLoggedInUser();

        if (user != null) {
            mNotificationManager.cancel(7);

            mUsername = user.getUsername();
            mUserEmail = user.getEmail();
            mTabHost = getTabHost();

            mTabHost.clearAllTabs();

            if (tabs != null) {
                tabs.clear();
            }

            mapspec = mTabHost.newTabSpec(TAB_MAP);
            MapTab_.IntentBuilder_ mapTabIntent = MapTab_.intent(this);

            // Opens the map tab directly on the requested task.
            if (taskId != null) {
                mapTabIntent.showTask(taskId);
            }

            mapspec.setContent(mapTabIntent.get());

            // The post-service, menu and tasks tabs get a placeholder activity, because the change
            // listener switches away from them to the map as soon as they are selected.
            postServiceSpec = mTabHost.newTabSpec(TAB_POST_SERVICE);
            postServiceSpec.setContent(new Intent(this, EmptyActivity.class));

            messagespec = mTabHost.newTabSpec(TAB_MESSAGES);
            // CLEAR_TOP reuses an existing recipients activity instead of stacking a new one.
            messagespec.setContent(RecepientsActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).get());

            tracklistspec = mTabHost.newTabSpec(TAB_OTHERS);
            tracklistspec.setContent(OthersListActivity_.intent(this).get());

            menuspec = mTabHost.newTabSpec(TAB_MENU);
            final Intent content = new Intent(this, EmptyActivity.class);
            menuspec.setContent(content);

            taskspec = mTabHost.newTabSpec(TAB_TASKS);
            final Intent taskContent = new Intent(this, EmptyActivity.class);
            taskspec.setContent(taskContent);

            // Must come before updateSettings, because hideTab finds positions in tabs, which
            // setupTab fills.
            setupTabs();

            final Settings currentUserSettings = mSettingsManager.getCurrentUserSettings();

            // Falls back to Settings.disabled() when the manager returns no settings, so the tab
            // flags are never read from null.
            updateSettings(currentUserSettings == null ? Settings.disabled() : currentUserSettings);

            if (mFirstRun) {
                Toast.makeText(this, String.format(logged_in, mUsername), Toast.LENGTH_SHORT).show();
            }

            setupACRA();
            // Passing true also posts sticky Internet and GPS events for subscribers that register
            // later.
            checkNetworkAndGPS(true);
        } else {
            // The application context needs NEW_TASK to start an activity; this screen closes
            // because there is no logged-in user.
            Start_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
            finish();
        }
    }

    /**
     * Used for rechecks after start-up; it posts no sticky events, so the event handlers that call
     * it cannot post more events.
     */
    private void checkNetworkAndGPS() {
        checkNetworkAndGPS(false);
    }

    /**
     * Earlier alerts are hidden first and shown again only if the condition still holds and the
     * user has not chosen to hide that alert.
     */
    private void checkNetworkAndGPS(boolean initializationPhase) {
        if (mInternetCrouton != null) {
            Crouton.hide(mInternetCrouton);
        }

        if (mGpsCrouton != null) {
            Crouton.hide(mGpsCrouton);
        }

        if (mNetworkManager != null) {
            boolean isNetworkAvailable = mNetworkManager.isNetworkAvailable();

            if (initializationPhase) {
                EventBus.getDefault().postSticky(new InternetEvent(isNetworkAvailable));
            }

            if (!isNetworkAvailable && !mPrefs.hideNoInternet().get()) {
                // The configuration keeps the alert up until it is hidden, and tapping it opens
                // the dialog for turning the internet on.
                mInternetCrouton = Crouton.makeText(TabLayoutActivity.this, noInternet, Style.ALERT)
                        .setConfiguration(CROUTON_CONFIG)
                        .setOnClickListener(mTurnOnInternet);
                mInternetCrouton.show();
            }
        }

        if (mLocationManager != null) {
            // A GpsEvent is posted only when GPS is off; nothing is posted when it is on.
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (initializationPhase) {
                    EventBus.getDefault().postSticky(new GpsEvent(false));
                }

                if (!mPrefs.hideNoGps().get()) {
                    mGpsCrouton = Crouton.makeText(TabLayoutActivity.this, noGps, Style.ALERT)
                            .setConfiguration(CROUTON_CONFIG)
                            .setOnClickListener(mTurnOnGPS);
                    mGpsCrouton.show();
                }
            }
        }
    }

    /**
     * Attaches the user's name and email to later ACRA crash reports.
     */
    void setupACRA() {
        ACRA.getErrorReporter().putCustomData("username", mUsername);
        ACRA.getErrorReporter().putCustomData("email", mUserEmail);
    }

    /**
     * The add order fixes tab positions, with map first at index 0, which the other code returns
     * to; the menu tab is added only on SDK 11 to 13 or 14 and later.
     */
    @TargetApi(14)
    private void setupTabs() {
        setupTab(new ImageView(this), mapspec, R.drawable.map_btn);
        setupTab(new ImageView(this), taskspec, R.drawable.tasks_btn);
        setupTab(new ImageView(this), messagespec, R.drawable.chat_btn);
        setupTab(new ImageView(this), tracklistspec, R.drawable.contacts_btn);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            setupTab(new ImageView(this), menuspec, android.R.drawable.ic_menu_manage);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupTab(new ImageView(this), menuspec, R.drawable.settings);
        }

        // Post-service comes last, so its index is 5 when the menu tab is present and 4 when it is
        // not.
        setupTab(new ImageView(this), postServiceSpec, R.drawable.tasks_btn);

        // Tapping the map tab while it is already selected broadcasts the tile-source request;
        // returning false lets normal tab selection go on.
        final OnTouchListener tabTouchListener = new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (selectedTab.equals(TAB_MAP)) {
                        Intent intent = new Intent(MapTab.SHOW_TILE_SOURCES);
                        sendBroadcast(intent);
                    }
                }
                return false;
            }
        };

        // Child 0 is the map tab because it was added first.
        mTabHost.getTabWidget().getChildAt(0).setOnTouchListener(tabTouchListener);

        // Selecting post-service, tasks or menu switches back to tab 0, which calls this listener
        // again with the map tag, so selectedTab ends up set to the map.
        mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabName) {
                selectedTab = tabName;
                if(selectedTab.equals(TAB_MAP) || selectedTab.equals(TAB_POST_SERVICE)) {
                    // The post-service tasks are loaded by broadcast while the map tab is shown.
                    if(selectedTab.equals(TAB_POST_SERVICE)){
                        mTabHost.setCurrentTab(0);
                        sendBroadcast(new Intent("eu.rallanor.LOAD_POST_SERVICE_TASKS"));
                    }
                }
                if (selectedTab.equals(TAB_TASKS)) {
                    TaskActivity_.intent(TabLayoutActivity.this).start();
                    mTabHost.setCurrentTab(0);
                    // Opens the task screen and then tells subscribers to clear the map.
                    EventBus.getDefault().post(new CleanMapEvent());
                }
                if (selectedTab.equals(TAB_MENU)) {
                    MenuTabActivity_.intent(TabLayoutActivity.this).start();
                    mTabHost.setCurrentTab(0);
                }
            }
        });
    }

    /**
     * The contains check stops a spec from being listed twice when init runs again after clearing
     * the host.
     */
    private void setupTab(final View view, final TabSpec tabSpec, int resId) {
        tabSpec.setIndicator(createTabView(mTabHost.getContext(), resId));
        mTabHost.addTab(tabSpec);
        if (!tabs.contains(tabSpec)) {
            tabs.add(tabSpec);
        }
    }

    /**
     * Inflates the tab background layout without a parent and sets the given drawable as its
     * image.
     */
    private View createTabView(final Context context, int resId) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tabsImage);
        imageView.setImageDrawable(context.getResources().getDrawable(resId));
        return view;
    }

    public void onEventMainThread(CloseTabActivityEvent event) {
        finish();
    }

    /**
     * Network and GPS change events both rerun the checks in non-initial mode.
     */
    public void onEventMainThread(InternetEvent event) {
        checkNetworkAndGPS();
    }

    public void onEventMainThread(GpsEvent event) {
        checkNetworkAndGPS();
    }

    public void onEventMainThread(TaskSynchronizationEvent event) {
        processEvent(event);
    }

    public void onEventMainThread(NotifyUpdateApplicationEvent event) {
        // As for the options menu: the update's dialog and installer need this activity.
        mMenuManager.setContext(this);
        if(event.isDev()){
            mMenuManager.getMenuRunnable(7).run();
        } else {
            mMenuManager.getMenuRunnable(5).run();
        }
    }

    /**
     * A negative index selects the map tab, while other values are passed unchanged to the tab
     * host.
     */
    public void onEventMainThread(TabSelectionEvent event) {
        int tabIndex = event.getTabIndex();

        if(tabIndex < 0) {
            mTabHost.setCurrentTab(0);
        } else {
            mTabHost.setCurrentTab(tabIndex);
        }
    }

    /**
     * A new login rebuilds all tabs for the newly logged-in user.
     */
    public void onEventMainThread(LoginEvent loginEvent) {
        init();
    }

    public void onEventMainThread(LogoutEvent logoutEvent) {
        if (tabs != null) {
            tabs.clear();
        }

        finish();
    }

    /**
     * Item 0 opens Wi-Fi settings when Wi-Fi is off and wireless settings otherwise, and any
     * failure is logged and reported silently to ACRA; item 1 stores the hide preference and
     * rechecks, which removes the alert.
     */
    private final OnClickListener mTurnOnInternet = new OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(TabLayoutActivity.this).setItems(R.array.enable_internet, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            try {
                                if (!mNetworkManager.isWiFiEnabled()) {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                    startActivityForResult(intent, 0);
                                } else {
                                    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                    startActivityForResult(intent, 0);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "Error", ex);
                                ACRA.getErrorReporter().handleSilentException(ex);
                            }
                            break;
                        case 1:
                            mPrefs.edit().hideNoInternet().put(true).apply();
                            checkNetworkAndGPS();
                            break;
                        default:
                            break;
                    }
                }
            }).create().show();
        }
    };

    @Bean
    TrackingSettingsManager mTrackingSettingsManager;

    /**
     * Item 0 opens the location source settings, and item 1 stores the hide-GPS preference and
     * rechecks, which removes the GPS alert.
     */
    private final OnClickListener mTurnOnGPS = new OnClickListener() {

        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(TabLayoutActivity.this).setItems(R.array.enable_gps, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                            break;
                        case 1:
                            mPrefs.edit().hideNoGps().put(true).apply();
                            checkNetworkAndGPS();
                            break;
                        default:
                            break;
                    }
                }
            }).create().show();
        }
    };

    /**
     * Each menu item is tied to the runnable at the same position and is hidden when the manager
     * says so; keys are item ids, so onOptionsItemSelected can find the runnable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.tabmenu, menu);

        for (int i = 0, menuSize = menu.size(); i < menuSize; i++) {
            MenuItem item = menu.getItem(i);
            if (!mMenuManager.isMenuItemVisible(i)) {
                item.setVisible(false);
            }
            mMenuMap.put(item.getItemId(), mMenuManager.getMenuRunnable(i));
        }

        return true;
    }

    private final Map<Integer, Runnable> mMenuMap = Maps.newHashMap();

    /**
     * The context is set again on each selection because the runnables act through this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mMenuManager.setContext(this);
        mMenuMap.get(item.getItemId()).run();
        return true;
    }

    /**
     * A duration of Integer.MAX_VALUE milliseconds keeps each alert up until it is hidden in code
     * or clicked.
     */
    private static final Configuration CROUTON_CONFIG = new Configuration.Builder().setDuration(Integer.MAX_VALUE).build();

    /**
     * For result code 2001 the stored language is applied and the activity is recreated, so its
     * resources reload in that locale.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2001) {
            Utils.setLocale(getBaseContext(), mPrefs.language().get());
            Utils.recreate(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first returns to the map tab, and leaves the screen only from tab 0.
     */
    @Override
    public void onBackPressed() {
        if (mTabHost.getCurrentTab() != 0) {
            mTabHost.setCurrentTab(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregistering and cancelling all croutons stops events and queued alerts from reaching a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mGroupManager != null) {
            mGroupManager.close();
        }
        isVisible = false;
        EventBus.getDefault().unregister(this);
        Crouton.cancelAllCroutons();
        super.onDestroy();
    }

    /**
     * Alerts for this activity are cleared on pause; onResume shows the network, GPS and sync
     * alerts again if their conditions still hold.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mApplicationStateManager.setState(ApplicationState.BACKGROUND);
        if (mSynchronizationCrouton != null) {
            Crouton.hide(mSynchronizationCrouton);
            mSynchronizationCrouton = null;
        }
        Crouton.clearCroutonsForActivity(this);
    }

    Crouton mSynchronizationCrouton;

    /**
     * After marking the app as foreground, the alerts are rechecked, the device reconnects, the
     * sticky sync state is shown and a task still being processed is looked for.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        mApplicationStateManager.setState(ApplicationState.FOREGROUND);
        checkNetworkAndGPS();
        mDeviceManager.reconnect();
        checkSynchronization();
        tryFindProcessingTask();
    }

    /**
     * The sticky event may be absent, and then processEvent hides any sync alert.
     */
    private void checkSynchronization() {
        final TaskSynchronizationEvent event = EventBus.getDefault().getStickyEvent(TaskSynchronizationEvent.class);
        processEvent(event);
    }

    /**
     * Only an explicit FALSE in complete shows the alert, and any existing one is replaced first;
     * TRUE, null or a missing event hides it.
     */
    private void processEvent(TaskSynchronizationEvent event) {
        if (event != null && Boolean.FALSE.equals(event.complete)) {
            if (mSynchronizationCrouton != null) {
                Crouton.hide(mSynchronizationCrouton);
                mSynchronizationCrouton = null;
            }

            mSynchronizationCrouton = Crouton.makeText(TabLayoutActivity.this, R.string.sync_in_progress, Style.INFO)
                    .setConfiguration(CROUTON_CONFIG)
                    .setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clicking hides the sync alert and clears its field; if the field is
                            // already null, all alerts are cancelled.
                            if (mSynchronizationCrouton != null) {
                                Crouton.hide(mSynchronizationCrouton);
                                mSynchronizationCrouton = null;
                            } else {
                                Crouton.cancelAllCroutons();
                            }
                        }
                    });
            mSynchronizationCrouton.show();
        } else {
            // Only the sync alert is hidden, so the no-internet and no-GPS alerts stay.
            if (mSynchronizationCrouton != null) {
                Crouton.hide(mSynchronizationCrouton);
                mSynchronizationCrouton = null;
            }
        }
    }

    /**
     * Runs on a background thread after 100 ms and searches from root id 0; a child with a parent
     * shows the parent's task, and a task without one shows itself.
     */
    @Background(delay = 100)
    void tryFindProcessingTask() {
        Task task = mTaskDataSource.getProcessingChildRecursive(0L);
        if (task != null) {
            if (task.localParentId != 0) {
                EventBus.getDefault().post(new ShowTaskWithRouteSelectorEvent(task.localParentId, false));
            } else {
                EventBus.getDefault().post(new ShowTaskWithRouteSelectorEvent(task.localId, false));
            }
        }
    }

    /**
     * Stores the new intent so that later getIntent calls return it.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
    }

    /**
     * Sets.newHashSet drops repeated ids, so a list of 3, 3 and 5 is posted as the set 3 and 5.
     */
    @AfterExtras
    public void afterExtras() {
        if (taskId != null) {
            EventBus.getDefault().post(new ShowTaskWithRouteSelectorEvent(taskId));
        }

        if (tasks != null && !tasks.isEmpty()) {
            EventBus.getDefault().post(new ShowTasksEvent(Sets.newHashSet(tasks)));
        }
    }
}

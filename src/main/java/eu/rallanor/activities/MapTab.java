/*
 * Drives the main map screen: it builds the map through MapManager, shows the user's current task
 * with its route and targets, and turns button taps, map taps and bus events into task status
 * changes, object edits and overlay redraws. Events arrive through the greenrobot EventBus,
 * registered in onCreate and unregistered in onDestroy; onEventMainThread handlers run on the UI
 * thread and onEventAsync handlers on a pool thread, so work that touches views goes through
 * AndroidAnnotations @UiThread methods. Task display flows from showTask through TaskRouteManager
 * to showTaskWithRouteSelector, showTaskObjects, drawObjects and bindTask. A shared counter in
 * mProgress pairs each showProgress with a later hideProgress, including calls made from event
 * handlers and activity results. The scheduled jobs for follow mode and target distance live only
 * between onResume and onPause.
 */
package eu.rallanor.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.midetec.android.search.BookmarkDbAdapter;
import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.adapters.ExpandableGroupListAdapter;
import eu.rallanor.adapters.TileSourceSelectAdapter;
import eu.rallanor.attributes.TableManager;
import eu.rallanor.chunk.TaskTemplater;
import eu.rallanor.dao.RFIDData;
import eu.rallanor.dao.User;
import eu.rallanor.data.FieldSettings;
import eu.rallanor.data.MapParams;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectGroupNew;
import eu.rallanor.data.Other;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserSettings;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.events.BeaconDisconnectOrFarWarningEvent;
import eu.rallanor.events.BeaconUpdateEvent;
import eu.rallanor.events.CleanMapEvent;
import eu.rallanor.events.HyperionAndWifiRequiredEvent;
import eu.rallanor.events.LatrapsAddedNewChildEvent;
import eu.rallanor.events.LogoutEvent;
import eu.rallanor.events.MessageBoxEvent;
import eu.rallanor.events.ObjectLocationChangedEvent;
import eu.rallanor.events.ObjectNewAddedEvent;
import eu.rallanor.events.ProgressFinishedEvent;
import eu.rallanor.events.ProgressStartedEvent;
import eu.rallanor.events.ShowObjectDeletedEvent;
import eu.rallanor.events.ShowObjectSavedEvent;
import eu.rallanor.events.TabSelectionEvent;
import eu.rallanor.events.TaskSynchronizationEvent;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.ibksbeacon.service.BeaconTaskService_;
import eu.rallanor.json.Json;
import eu.rallanor.managers.GroupManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.OtherManager;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.TaskObjectOverlayManager;
import eu.rallanor.managers.TaskObjectOverlayManager_;
import eu.rallanor.managers.TrafficMapManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.MyLocationOverlay;
import eu.rallanor.map.event.MapTappedEvent;
import eu.rallanor.notifiers.MissingRFIDWeightNotifier;
import eu.rallanor.notifiers.NearObjectNotifier;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.events.MapObjectsUpdatedEvent;
import eu.rallanor.objects.sync.MapObjectGroupSyncAdapter;
import eu.rallanor.objects.sync.MapObjectSyncAdapter;
import eu.rallanor.objects.tracking.events.TaskAutoStatusChanged;
import eu.rallanor.objects.tracking.events.TaskStoppedEvent;
import eu.rallanor.rfid.parsers.TaskRFIDParser;
import eu.rallanor.search.activity.SearchTabActivity;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.task.LatrapsTaskNameProperties;
import eu.rallanor.task.ObjectAttributeViewActivity_;
import eu.rallanor.task.ObjectPropertyFiller;
import eu.rallanor.task.RoutePropertyFiller;
import eu.rallanor.task.StatusChangeDialogManager;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.TaskPhoneCallStatus;
import eu.rallanor.task.TaskTemplateGenerator;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.event.ShowTaskWithRouteSelectorEvent;
import eu.rallanor.task.event.ShowTasksEvent;
import eu.rallanor.task.event.TaskRecalcFinishedEvent;
import eu.rallanor.task.event.TaskReorderFinishedEvent;
import eu.rallanor.task.event.TaskReorderStartedEvent;
import eu.rallanor.task.event.TaskStatusChangeRequestEvent;
import eu.rallanor.task.event.TaskUpdatedEvent;
import eu.rallanor.task.manager.TaskRouteManager;
import eu.rallanor.task.service.LocationTrackingService;
import eu.rallanor.task.service.LocationTrackingService_;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.task.type.json.TaskType;
import eu.rallanor.task.unit.view.TaskUnitQuantityDialog;
import eu.rallanor.task.view.TaskStatusView;
import eu.rallanor.tileprovider.MapObjectManager;
import eu.rallanor.tracking.TrackingService_;
import eu.rallanor.tracking.events.TrackingServiceStartedEvent;
import eu.rallanor.tracking.events.TrackingServiceStoppedEvent;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsUpdatedEvent;
import eu.rallanor.utils.CloseableIterator;
import eu.rallanor.utils.DistanceToTargetCalculator;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.ObjectCache;
import eu.rallanor.utils.PreferenceUtils;
import eu.rallanor.utils.ServiceUtils;
import eu.rallanor.utils.SpanUtils;
import eu.rallanor.utils.Utils;
import eu.rallanor.utils.VersionUtils;
import eu.cyvevel.utils.DialogUtils;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;
import org.androidannotations.annotations.res.DrawableRes;
import org.androidannotations.annotations.res.StringArrayRes;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;
import org.geojson.GeoJsonObject;
import org.geojson.Point;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;

@EActivity(R.layout.map_tab)
@WindowFeature(Window.FEATURE_NO_TITLE)
public class MapTab extends AppCompatActivity implements View.OnClickListener {
    /**
     * Package of a separate app that the rppCall button opens through its launch intent; the same
     * value forms the store link built in showRPPAppNotFoundDialog.
     */
    private static final String RPP_PACKAGE_NAME = "rate.lv.pasvaldibaspolicija";
    private static final String TAG = "MapTab";
    /**
     * date4j pattern used by the Location handler to print the fix time as day/month/year followed
     * by hours, minutes and seconds.
     */
    private static final String DATE_TIME_FORMAT ="DD/MM/YYYY hh:mm:ss";
    /**
     * Prints latitude and longitude with exactly six decimals, e.g. 1.5 becomes "1.500000"; the
     * decimal mark follows the default locale.
     */
    private static final NumberFormat DECIMAL_FORMAT = new DecimalFormat("#0.000000");
    /**
     * Request code for SearchTabActivity; its result is matched by onArcSearch.
     */
    private static final int ARC_SEARCH = 2;
    /**
     * Request code whose result onObjectCreated handles by adding the cached edited object to the
     * map.
     */
    public static final int OBJECT_CREATED = 100;
    /**
     * Request code handed to TaskDataSource.setTaskStatus; the result comes back to
     * onStatusChanged, which also releases the progress started by the status change request.
     */
    public static final int STATUS_CHANGE_RESULT = 11111 ;
    /**
     * Broadcast action that makes the receiver run onMarkObjectClick, as if the mark-object button
     * had been pressed.
     */
    public static final String LOAD_POST_SERVICE_TASKS_ACTION = "eu.rallanor.LOAD_POST_SERVICE_TASKS";
    /**
     * Intent extra key under which showOnMap and showRoute expect an ArrayList of parcelable Other
     * items.
     */
    public static final String KEY_OTHERS = MapTab.class.getName() + "_KEY_OTHERS";
    /**
     * Broadcast action that makes the receiver open the tile source selection dialog.
     */
    public static final String SHOW_TILE_SOURCES = MapTab.class.getName() + "_SHOW_TILE_SOURCES";
    /**
     * Static so other screens can post to the live map tab; it is set in setupHandlers and set
     * back to null in onDestroy, so a sender has to check for null before posting.
     */
    public static Handler showOnMapHandler;
    @ViewById(R.id.my_location)
    ImageButton myLocationButton;
    @ViewById(R.id.mark_object)
    ImageButton markObjectButton;
    @ViewById(R.id.start_tracking)
    ImageButton startTrackingButton;
    @ViewById(R.id.invite)
    ImageButton inviteButton;
    @ViewById(R.id.zoomInButton)
    ImageButton zoomInButton;
    @ViewById(R.id.zoomOutButton)
    ImageButton zoomOutButton;
    @ViewById(R.id.trafficButton)
    ImageButton trafficButton;
    @ViewById(R.id.menu)
    ImageButton menuButton;
    @ViewById(R.id.searchButton)
    ImageButton searchButton;
    @ViewById(R.id.text)
    TextView infoText;
    @ViewById(R.id.show)
    Button showButton;
    @ViewById(R.id.progressBar)
    ProgressBar progress;
    @ViewById(R.id.info)
    ImageButton infoButton;
    @ViewById(R.id.show_hide_button)
    ImageButton showHideRightButton;
    @ViewById(R.id.show_hide_left_button)
    ImageButton showHideLeftButton;
    @ViewById(R.id.info_panel)
    LinearLayout transparentPanel;

    @ViewById(R.id.left_bottom_buttons)
    LinearLayout bottomLeftButtons;


    @ViewById(R.id.refresh)
    ImageButton refreshButton;
    @ViewById(R.id.replan_route)
    ImageButton replanRouteButton;
    @ViewById(R.id.rppCall)
    ImageButton rppCallButton;

    @ViewById(R.id.last_rfid_weight)
    TextView mLastRFIDWeightTextView;

    @ViewById(R.id.last_beacon_distance)
    TextView mLastBeaconDistance;

    @ViewById(R.id.taskName)
    TextView mTaskNameTextView;
    /**
     * Records phone calls made from the task card and from the rppCall button; it is built in init
     * from the task settings, so it stays null until init has run.
     */
    public TaskPhoneCallStatus mTaskPhoneCallStatus = null;

    /**
     * Last position of a touch no view consumed, as "x:<int>y:<int>"; it is appended to the report
     * sent with an unplanned stock visit and stays empty until the first such touch.
     */
    private String mLastTouchLocation = "";

    /**
     * Non-cancelable dialog with no content that blocks the screen while a task recalculation is
     * pending; dismissed in showTask when the recalculated root is shown, or on a failed
     * recalculation.
     */
    AlertDialog mBlockingElement = null;


    @InstanceState
    HashMap<Integer, Boolean> mRecalcTasks = Maps.newHashMap();
    /**
     * Task ids whose recalculation finished and whose root must be loaded afresh the next time
     * showTask displays it; showTask removes the entry on that display.
     */
    @InstanceState
    HashMap<Integer, Boolean> mRecalcTasksBeforeDisplay = Maps.newHashMap();
    /**
     * Number of showProgress calls not yet matched by hideProgress; the bar stays visible while it
     * is above zero.
     */
    private final AtomicInteger mProgress = new AtomicInteger(0);

    @ViewById(R.id.right_bottom_buttons)
    LinearLayout bottomRightButtons;


    /**
     * Optional task id from the starting intent; when present, onResume shows that task on every
     * resume.
     */
    @Extra("show_task")
    Long showTask;

    @DrawableRes(R.drawable.button_play)
    Drawable button_play;
    @DrawableRes(R.drawable.button_pause)
    Drawable button_pause;
    @DrawableRes(R.drawable.button_place)
    Drawable button_place;
    @DrawableRes(R.drawable.compass)
    Drawable compass;
    @DrawableRes(R.drawable.compass_)
    Drawable compass_pressed;
    @StringRes(R.string.press_again_to_exit)
    String pressAgainToExit;
    @StringRes(R.string.hyperion_wifi_enabled_required)
    String hyperionWifiNeeded;
    MapManager mMapManager;


    /**
     * Set for 3.5 seconds after a back press that would leave the screen, so a second press inside
     * that window closes it.
     */
    private boolean mExitPressAgain = false;
    /**
     * Epoch time in milliseconds after which follow mode is switched back on, or 0 when the timer
     * is off. setFollowUserTime sets it on user interaction and the job scheduled in onResume
     * checks it each second.
     */
    @InstanceState
    long mPressMyLocationTime = 0;

    /**
     * Created on the UI thread together with the activity, so runnables posted to it run on the
     * main thread.
     */
    Handler mHandler = new Handler();

    @InstanceState
    boolean mInfoVisible = false;
    /**
     * User name and email shown in the GPS info panel, taken in init from the logged-in user.
     */
    String mUsername;
    String mUserEmail;

    /**
     * Settings last applied by updateSettings and read by the others-state listener;
     * mCurrentUserSettings is a separate copy reloaded in onResume and used by the task actions.
     */
    Settings userSettings;

    /**
     * Reapplies button visibility, map layers and the top bar whenever the user's settings change.
     */
    public void onEventMainThread(UserSettingsUpdatedEvent event) {
        updateSettings(event.getSettings());
    }

    /**
     * A setting value of 0 hides the button and frees its space; any other value shows it.
     */
    void setupButton(Button button, int val) {
        button.setVisibility(val == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Same rule as the Button overload, for image buttons.
     */
    void setupButton(ImageButton button, int val) {
        button.setVisibility(val == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs on the UI thread because the settings event may arrive from elsewhere and the method
     * changes views; the settings object is kept in userSettings for later reads.
     */
    @UiThread
    void updateSettings(Settings pSettings) {
        userSettings = pSettings;
        UserSettings.ButtonSettings buttons = pSettings.userSettings.buttonSettings;

        setupButton(replanRouteButton, buttons.replanRouteBtn);
        setupButton(inviteButton, buttons.dataInvitesBtn);
        setupButton(markObjectButton, buttons.dataGetObjGroupsBtn);
        setupButton(myLocationButton, buttons.dataUserLocBtn);
        setupButton(startTrackingButton, buttons.dataUserTrackingBtn);
        // The toggle for the right-hand group shows when the four flags sum to a nonzero value;
        // e.g. flags 0,1,0,0 give 1 and the toggle appears, all zeros hide it.
        setupButton(showHideRightButton, buttons.dataInvitesBtn + buttons.dataGetObjGroupsBtn + buttons.dataUserLocBtn + buttons.dataUserTrackingBtn);

        setupButton(searchButton, buttons.dataGlobalGeoSearchBtn);
        setupButton(zoomInButton, buttons.mapZoomInBtn);
        setupButton(zoomOutButton, buttons.mapZoomOutBtn);
        // Same rule for the left-hand group, summing the search, zoom-in and zoom-out flags.
        setupButton(showHideLeftButton, buttons.dataGlobalGeoSearchBtn + buttons.mapZoomInBtn + buttons.mapZoomOutBtn);
        setupButton(trafficButton, buttons.mapTrafficBtn);

        setupButton(showButton, buttons.showOthersBtn);

        setupButton(infoButton, buttons.upperGpsInfoBtn);
        setupButton(menuButton, buttons.upperMenuBtn);

        // Layers are rebuilt before the top bar visibility is set.
        setupWmsLayers(pSettings.userSettings.mapSettings);
        setupTopBar(pSettings.userSettings.uiSettings);
    }

    /**
     * upperMenuLine 0 hides the top bar, any other value shows it.
     */
    private void setupTopBar(UserSettings.UISettings pSettings) {
        topBar.setVisibility(pSettings.upperMenuLine ==0?View.GONE:View.VISIBLE);

    }

    @ViewById(R.id.top_bar)
    LinearLayout topBar;

    /**
     * Rebuilds the map layers from settings: base WMTS layers go into the base layer list, every
     * other layer becomes a tile overlay, and the configured names are then removed from the base
     * layers. Before setupMaps has created mMapManager this does nothing.
     */
    private void setupWmsLayers(UserSettings.MapSettings mapSettings) {
        if (mMapManager != null) {
            // Existing overlays are dropped first so repeated settings updates do not stack copies
            // of the same overlay.
            mMapManager.removeTileOverlays();

            ArrayList<UserSettings.WmsSettings> layers = new ArrayList<>();
            for (UserSettings.WmsSettings wmsSettings : mapSettings.wmsLayers) {
                // A layer counts as base only when it is a base layer and its trimmed type is
                // exactly "WMTS"; e.g. a base layer of type "WMS" is added as an overlay instead.
                if (!wmsSettings.isBaseLayer || !wmsSettings.type.trim().equals("WMTS")) {

                    // Overlays without any URL are skipped rather than added empty.
                    if (wmsSettings.urls != null && !wmsSettings.urls.isEmpty()) {
                        mMapManager.addTileOverlay(wmsSettings.name, wmsSettings.urls.toArray(new String[0]), wmsSettings.expire);
                    }
                } else {
                    layers.add(wmsSettings);
                }
            }
            // Called even when no base WMTS layer was found, with an empty list.
            mMapManager.updateBaseTileLayers(layers);
            mMapManager.removeSpecificBaseTileLayers(mapSettings.removeWmsLayers);
        }
    }

    /**
     * Runs once views and beans are injected. The map must exist before updateSettings, whose
     * layer setup reads mMapManager, and the phone call status needs the settings resolved here.
     */
    @AfterViews
    void init() {
        // Loader 0 reports to mGroupManager, which is the loader callback; onDestroy destroys the
        // same loader id.
        getSupportLoaderManager().initLoader(0, null, mGroupManager);
        setupDataSources();
        setupMaps();
        setupControls();
        setupHandlers();

        // Lets the task card receive the click and long-click handlers bound by annotations.
        mTaskInfoItem.setClickable(true);

        // With no stored settings the screen uses Settings.disabled(), so buttons and layers still
        // get a defined state.
        Settings settings = mSettingsManager.getCurrentUserSettings();
        if (settings == null) {
            settings = Settings.disabled();
        }
        updateSettings(settings);

        // Built after the fallback above so it always gets a settings object.
        mTaskPhoneCallStatus = new TaskPhoneCallStatus(settings.userSettings.taskSettings, mTableManager, mTaskDataSource,mUserTimeZone);

        // Restores the info panel state saved by @InstanceState after recreation.
        if (mInfoVisible) {
            transparentPanel.setBackgroundResource(R.drawable.transparent_rounded);
            infoText.setVisibility(View.VISIBLE);
        } else {
            transparentPanel.setBackgroundColor(Color.TRANSPARENT);
            infoText.setVisibility(View.GONE);
        }

        User user = mUserManager.getLoggedInUser();
        // Without a logged-in user the activity finishes, but the remaining setup below still runs
        // in this call.
        if (user == null) {
            finish();
        } else {
            mUsername = user.getUsername();
            mUserEmail = user.getEmail();

            String versionName = mVersUtil.getName();
            // Organization-based preferences are reapplied once per installed version, since the
            // stored version name differs only on the first run after an install or update.
            if (!versionName.equals(mPrefs.last_run_app_version().get())) {
                mPrefs.edit().last_run_app_version().put(versionName).apply();
                mPrefsUtil.setPreferencesBasedOnOrganizationSettings();
            }
            // Shows the first map hint once; the dialog is kept through a weak reference so
            // onDestroy can dismiss it.
            if (!mPrefs.first_map_screen().get()) {
                mPrefsUtil.setFirstMapScreen();
                this.mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this, R.string.first_map_screen, null));
            }

            updateStatusButtons();
        }

        // Starts the beacon service when its class is not among the running services.
        if (!isMyServiceRunning(BeaconTaskService_.class)) {
            BeaconTaskService_.intent(this).start();
        }

        updateShowUserRouteButtonLabel();
        updateRPPButton();
        updateLocationButtonUIPlacementIfCleanR();
    }

    /**
     * Compares the given class name with each running service's component class name; only an
     * exact fully qualified name matches.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * For the isCleanR user the my-location button moves from the right-hand group into the
     * left-hand group.
     */
    private void updateLocationButtonUIPlacementIfCleanR() {
        if (mUserManager.isCleanR()) {
            bottomRightButtons.removeView(myLocationButton);
            bottomLeftButtons.addView(myLocationButton);
        }
    }

    /**
     * Only ever makes the rppCall button visible; for other users it keeps the visibility set in
     * the layout.
     */
    private void updateRPPButton() {
        if (mUserManager.isCleanR()) {
            rppCallButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label follows whether other users' routes are shown, with separate wording for isGraz;
     * it is refreshed by the others-state listener and on each resume.
     */
    private void updateShowUserRouteButtonLabel() {
        if (!mTrackingRoutesVisible) {
            if (mUserManager.isGraz()) {
                showButton.setText(R.string.show_cars_graz);
            } else {
                showButton.setText(R.string.show_cars);
            }

        } else {
            if (mUserManager.isGraz()) {
                showButton.setText(R.string.hide_cars_graz);
            } else {
                showButton.setText(R.string.hide_cars);
            }

        }
    }

    /**
     * Reveals the task status buttons for isCleanR, isPVS and isGraz users, and isGraz also gets
     * the blocking point button; for other users the buttons keep their layout visibility.
     */
    private void updateStatusButtons() {
        if (mUserManager.isCleanR() || mUserManager.isPVS() || mUserManager.isGraz()) {
            View[] views = new View[]{
                    mCompleteButton, mProblemButton, mCommentButton
            };
            View[] GrazViews = new View[]{
                    mCompleteButton, mProblemButton,mMapBlockingPointButton, mCommentButton
            };
            if (mUserManager.isGraz()) {
                views = GrazViews;
            }
            for (View v : views) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * isKlasDeil users open the task in edit mode with the task object passed along; others open
     * it by local id. Nothing happens when no task is current.
     */
    void onTaskEditClick() {
        Task task = mTaskRouteManager.getCurrentTask();
        if (task != null) {
            if (mUserManager.isKlasDeil()) {
                eu.rallanor.task.TaskActivity_.intent(this).taskId(task.localId).mTask(task).openInEdit(true).start();
            } else {
                eu.rallanor.task.TaskActivity_.intent(this).taskId(task.localId).start();
            }
        }
    }

    /**
     * Opens the task screen in photo mode for the current task; nothing happens when no task is
     * current.
     */
    void onTaskAddPictureClick() {
        Task task = mTaskRouteManager.getCurrentTask();
        if (task != null) {
            TaskActivity_.intent(this).taskId(task.localId).photo(true).start();
        }
    }

    /**
     * Full task menu; onTaskInfoItemLongClick removes entries by position according to the task
     * type, and mOnTaskItemClickListener maps the remaining positions back to actions.
     */
    @StringArrayRes(R.array.task_map_menu)
    String[] mTaskMenu;

    @Bean
    TaskUnitQuantityDialog mTaskUnitQuantityDialog;

    /**
     * Routes on the map to the first target of the task after refreshing its properties; only
     * point geometries are routed, so other shapes and tasks without targets do nothing.
     */
    private void routeToTaskTarget(Task task) {
        if (task != null && task.getTarget() != null && !task.getTarget().isEmpty()) {
            TaskObject to = task.getTarget().get(0);
            mTaskManager.refreshObjectProperties(to);
            GeoJsonObject obj = to.getGeoJSON();
            if (obj instanceof Point) {
                GeoPoint point = Utils.TO_POINT.apply(((Point) obj).getCoordinates());
                mMapManager.getRouteManager().routeTo(point);
            }
        }
    }

    /**
     * Asks for unit quantities on the current task; a null task is passed through as is.
     */
    protected void onTaskSpecifyUnitsClick() {
        Task task = mTaskRouteManager.getCurrentTask();
        mTaskUnitQuantityDialog.askForUnits(this, task, null);
    }

    /**
     * Creates a child of the current task. When creation reports back, the callback ignores its
     * argument, looks up the processing child under the current task's parent and shows that
     * child's parent. An IOException is only logged.
     */
    protected void onTaskAddSubtaskClick() {
        final Task task = mTaskRouteManager.getCurrentTask();
        eu.rallanor.callback.Callback<Task> callback = new eu.rallanor.callback.Callback<Task>() {
            @Override
            public void onCallback(Task param) {
                Task parentTask = mTaskDataSource.getProcessingChild(task.localParentId);

                showTask(parentTask.localParentId);
            }
        };

        try {
            mTaskDataSource.createChild(task, callback);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Builds the task-type menu with the generated task name as title; skipped with no current
     * task or while the activity is finishing.
     */
    @LongClick(R.id.taskInfoItem)
    void onTaskInfoItemLongClick() {
        Task task = mTaskRouteManager.getCurrentTask();
        if (task != null && !isFinishing()) {
            List<String> asList = Lists.newArrayList(mTaskMenu);
            Integer typeId = task.getTypeId();
            // Position 2 is dropped unless the task is Latraps and not a multitask; this runs
            // before position 0 is removed so that removal still hits the original first entry.
            if (!TaskType.isLatraps(typeId) || TaskType.isMultitask(typeId)) {
                asList.remove(2);
            }

            // Position 0 is dropped for every non-Latraps task; e.g. an ordinary task loses
            // original entries 2 and 0, leaving the entries the last branch of
            // mOnTaskItemClickListener numbers 0 to 3.
            if (!TaskType.isLatraps(typeId)) {
                asList.remove(0);
            }


            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(Html.fromHtml(mTaskNameGenerator.getName(task)))
                    .setItems(asList.toArray(new String[asList.size()]), mOnTaskItemClickListener)
                    .create();
            dialog.show();
        }
    }

    /**
     * Opens the task screen with the full task object and without edit mode.
     */
    void latrapsOpenTask(Task task) {
        if (task != null) {
            eu.rallanor.task.TaskActivity_.intent(this).mTask(task).start();
        }
    }

    /**
     * Restarts the follow timeout, then opens Latraps tasks directly and shows the same menu as a
     * long click for any other task.
     */
    @Click(R.id.taskInfoItem)
    void onTaskInfoItemClick() {
        setFollowUserTime();
        Task task = mTaskRouteManager.getCurrentTask();
        if (task != null) {
            Integer typeId = task.getTypeId();
            if (TaskType.isLatraps(typeId)) {
                latrapsOpenTask(task);
            } else {
                onTaskInfoItemLongClick();
            }
        }
    }

    @ViewById(R.id.routeSelectorView)
    RelativeLayout mRouteSelectorView;
    @ViewById(R.id.taskInfoItem)
    RelativeLayout mTaskInfoItem;
    @ViewById(R.id.taskInfoView)
    View mTaskInfoView;
    @Bean
    TaskTemplateGenerator mTaskNameGenerator;
    @Bean
    TaskManager mTaskManager;
    @Bean
    TaskRouteManager mTaskRouteManager;
    @Bean
    TableManager mTableManager;
    @Bean
    UserTimeZone mUserTimeZone;
    @Bean
    UserManager mUserManager;
    @Bean
    UserSettingsManager mSettingsManager;

    @Bean
    TaskSync mTaskSync;
    @Bean
    TaskTemplater mTaskTemplater;
    @Bean
    ServiceUtils mServiceUtils;

    /**
     * Opens the bookmark database in which search results are stored as recent items; onDestroy
     * closes it.
     */
    private void setupDataSources() {
        mBookmarkDbHelper = new BookmarkDbAdapter(this);
        mBookmarkDbHelper.open();
    }

    /**
     * Menu and zoom buttons report to this activity's onClick; the tracking button starts with the
     * play image when the tracking service is not running and the pause image when it is.
     */
    private void setupControls() {
        List<View> views = Lists.newArrayList();

        views.add(menuButton);
        views.add(zoomInButton);
        views.add(zoomOutButton);

        for (View v : views) {
            v.setOnClickListener(this);
        }

        if (mServiceUtils.isRunning(TrackingService_.class)) {
            setTrackingButton(false);
        } else {
            setTrackingButton(true);
        }
    }

    /**
     * Same as showProgress(String) with an empty tag.
     */
    @UiThread
    void showProgress() {
        showProgress("");
    }

    /**
     * The tag is only logged; shows the bar and counts one more pending operation.
     */
    @UiThread
    void showProgress(String from) {
        Log.v("FROM", from);
        progress.setVisibility(View.VISIBLE);
        mProgress.incrementAndGet();
    }

    /**
     * false falls through to the counted hide below.
     */
    @UiThread
    void hideProgress(boolean force) {
        if (!force) {
            hideProgress();
        } else {
            // Force mode resets the counter so that any still-pending callers cannot keep the bar
            // visible.
            mProgress.set(0);
            progress.setVisibility(View.GONE);
        }
    }

    @UiThread
    void hideProgress() {
        // The bar is hidden when the count lands on 0. Each showProgress needs one matching
        // hideProgress; hides still owed after a forced hide leave the count at 0.
        if (mProgress.get() > 0 && mProgress.decrementAndGet() == 0) {
            progress.setVisibility(View.GONE);
        }
    }

    @ViewById(R.id.taskStatusView)
    TaskStatusView mTaskStatusView;
    @Bean
    StatusGroupManager mStatusGroupManager;
    @Bean
    StatusChangeDialogManager mStatusChangeDialogManager;
    @ViewById(R.id.mapCommentButton)
    View mCommentButton;
    @ViewById(R.id.mapCompleteButton)
    View mCompleteButton;
    @ViewById(R.id.mapBlockingPointButton)
    ImageButton mMapBlockingPointButton;
    @ViewById(R.id.mapProblemButton)
    ImageButton mProblemButton;

    @Bean
    TaskDataSource mTaskDataSource;

    /**
     * Clears the map when another component asks for it; ignored before the map exists.
     */
    public void onEventMainThread(CleanMapEvent event) {
        if (mMapManager != null) {
            mMapManager.clean();

        }
    }

    /**
     * Tracking state drives the tracking button image: a started service shows pause, a stopped
     * one shows play.
     */
    public void onEventMainThread(TrackingServiceStartedEvent event) {
        setTrackingButton(false);
    }

    public void onEventMainThread(TrackingServiceStoppedEvent event) {
        setTrackingButton(true);
    }

    /**
     * On logout drops the drawn objects and everything MapObjectManager holds; an error is logged
     * and does not reach the bus.
     */
    public void onEventMainThread(LogoutEvent event) {
        try {
            removeObjects();
            MapObjectManager.get(this).clearAll();
        } catch (Exception e) {
            Log.e(TAG, "Error on logout", e);
        }
    }


    /**
     * Shows a non-cancelable message dialog with an icon chosen from the event; skipped while
     * finishing.
     */
    public void onEventMainThread(MessageBoxEvent event) {
        if (!isFinishing()) {
            int icon = getIcon(event);

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(event.getTitle())
                    .setMessage(event.getMessage())
                    .setIcon(icon)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.show();
        }
    }

    /**
     * The last beacon warning dialog, kept so that a new warning replaces the old one instead of
     * stacking on it.
     */
    private AlertDialog beaconFar = null;

    public void onEventMainThread(BeaconDisconnectOrFarWarningEvent event) {
        if (beaconFar != null) {
            beaconFar.dismiss();
        }
        beaconFar = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.beacon_far_warning)
                .setPositiveButton(android.R.string.ok, null).create();
        beaconFar.show();
    }

    /**
     * Maps the event's icon name to a drawable: "warning" and "error" have their own images and
     * any other name gets the info icon.
     */
    private int getIcon(MessageBoxEvent event) {
        String icon = event.getIcon();
        int resId = 0;
        switch (icon) {
            case "warning":
                resId = R.drawable.exclamation_mark;
                break;
            case "error":
                resId = R.drawable.close_red;
                break;
            default:
                resId = R.drawable.info;
                break;
        }
        return resId;
    }

    /**
     * Runs on a background thread, as EventBus does for onEventAsync. Refreshes the RFID circles
     * for the processing child found from root 0 and shows the reading's weight when it has one;
     * without a processing child the reading is ignored.
     */
    public void onEventAsync(RFIDData data) {
        final Task child = mTaskDataSource.getProcessingChildRecursive(0l);
        if (child != null) {
            updateTaskRFIDRow(child);
            if (data.getWeight() != null) {
                setLastRFIDWeightTextView(data.getWeight().toString());
            }

        }
    }

    /**
     * Shows the beacon distance with at most two decimals, e.g. 3.14159 becomes "3.14" and 2.0
     * becomes "2"; the decimal mark follows the default locale.
     */
    public void onEventAsync(BeaconUpdateEvent event) {
        DecimalFormat df = new DecimalFormat("#.##");
        setLastBeaconDistanceTextView(df.format(event.distance));

    }

    /**
     * The Hyperion/Wi-Fi error dialog is shown on the UI thread because the triggering event
     * arrives on a background thread.
     */
    @UiThread
    void showHyperionWifiNeeded() {
        DialogUtils.showErrorDialog(this, hyperionWifiNeeded);
    }

    /**
     * After a completed sync, if the processing child from root 0 differs from the task on screen,
     * its parent is shown so the map follows the current processing task. Errors are logged and
     * ignored.
     */
    public void onEventAsync(TaskSynchronizationEvent event) {
        if (event.complete) {
            if (mTaskRouteManager != null) {
                Log.v(TAG, "Sync complete");
                try {
                    Task child = mTaskDataSource.getProcessingChildRecursive(0l);
                    if (child != null) {
                        Task currentTask = mTaskRouteManager.getCurrentTask();
                        if (!child.equals(currentTask)) {
                            showTask(child.localParentId);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error processing task", e);
                }
            }
        }
    }

    /**
     * Starts the progress that onStatusChanged releases. When the request concerns the task on
     * screen, the route manager's next task is passed along; otherwise the shorter overload is
     * used. A current task must exist, since its type and id are read without a null check.
     */
    public void onEventAsync(TaskStatusChangeRequestEvent event) {
        showProgress("statuschangereq");

        boolean isLat = TaskType.isLatraps(mTaskRouteManager.getCurrentTask().getTypeId());
        if (mTaskRouteManager.getCurrentTask().getId().equals(event.task.getId())) {
            Task t = mTaskRouteManager.getNext();
            mTaskDataSource.setTaskStatus(t, this,
                    event.newStatus, true, true, event.dontAsk, STATUS_CHANGE_RESULT, false,false, event.task);
        } else {
            mTaskDataSource.setTaskStatus(this,
                    event.newStatus, true, true, event.dontAsk, STATUS_CHANGE_RESULT, event.task);
        }

    }

    /**
     * Receives the STATUS_CHANGE_RESULT outcome; only RESULT_OK reprocesses the task, but the
     * progress is released for any result code.
     */
    @OnActivityResult(STATUS_CHANGE_RESULT)
    void onStatusChanged(int resultCode, @OnActivityResult.Extra("taskId") long taskId) {
        if (resultCode == RESULT_OK) {
            processTaskStatusChange(taskId);
        }
        hideProgress();
    }

    /**
     * Clears the task card and hides the RFID weight when a status event carries no task.
     */
    @Background
    void clearCompletedTask() {
        hideRouteSelector();
        setLastRFIDWeightTextView("");

    }

    /**
     * Reloads the task by id after a status change and decides what the card shows. A non-null
     * answer from allSiblingsAreFinishedOrProblem closes the card; a null answer keeps it and
     * makes the task current unless it is finished or a problem. A task that cannot be loaded also
     * closes the card.
     */
    @Background
    protected void processTaskStatusChange(long taskId) {
        Log.v(TAG, "processTaskStatusChange(" + taskId + ")");
        Task task = null;
        try {
            task = mTaskDataSource.getById(taskId);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }

        if (task != null) {
            Boolean notFinished = mTaskDataSource.allSiblingsAreFinishedOrProblem(task, true);
            if (notFinished != null) {
                hideRouteSelector();
                setLastRFIDWeightTextView("");

            } else {
                if (!mStatusGroupManager.isFinished(task) && !mStatusGroupManager.isProblem(task)) {
                    mTaskRouteManager.setCurrentTask(task);
                }
                updateTaskInfoRowView();
            }
            // Latraps child display is attempted for every loaded task, 500 ms later on the UI
            // thread.
            doShowLatraps(task);
        } else {
            hideRouteSelector();
            setLastRFIDWeightTextView("");

        }

    }

    /**
     * Delayed by 500 ms on the UI thread; passes the zoom preference on.
     */
    @UiThread(delay = 500)
    void doShowLatraps(Task task) {
        mTaskDataSource.showLatrapsChild(task, mPrefs.use_zoom().get());
    }

    public void onEvent(ProgressStartedEvent event) {
        showProgress("progressstarted");
    }

    public void onEvent(ProgressFinishedEvent event) {
        hideProgress();
    }

    /**
     * Uses the stored zoom preference as the zoomBlocked flag.
     */
    void showTask(Long id) {
        showTask(id, mPrefs.use_zoom().get());
    }

    /**
     * Loads a task and its route into the card and map. isKlasDeil users get the task itself set
     * and routed to; other users need a processing root with children or a target id before
     * anything is shown. Errors are logged.
     */
    @UiThread
    void showTask(Long id, boolean zoomBlocked) {
        try {

            if (mUserManager.isKlasDeil()) {
                Task task = mTaskDataSource.getById(id);
                try {
                    // For isKlasDeil the task is set, filled, drawn and routed to in one step, and
                    // a pending recalculation block is reapplied afterwards.
                    mTaskRouteManager.setTask(task);
                    fillTask(task);

                    showTaskWithRouteSelector(zoomBlocked);
                    routeToTaskTarget(task);

                    lockUIIfRecalcInProgress();
                } catch (Exception e) {
                    Log.e(TAG, "Error filling task", e);
                }
            } else {
                Task rootTask = mTaskDataSource.getById(id);
                // Roots that are not processing, or processing with no children and an empty
                // target id, are ignored and nothing on screen changes.
                if (mStatusGroupManager.isProcessing(rootTask) &&
                        (mTaskDataSource.getChildrenCount(rootTask.localId) > 0 || !rootTask.getTargetId().isEmpty())) {
                    showProgress("showtask");

                    try {
                        Task task = null;
                        // A root that just finished recalculation is loaded afresh: its marker is
                        // removed, the blocking dialog goes away, and the root is set again before
                        // getPrev is taken.
                        if (mRecalcTasksBeforeDisplay.containsKey(rootTask.getId())) {
                            mRecalcTasksBeforeDisplay.remove(rootTask.getId());

                            if (mBlockingElement != null) {
                                mBlockingElement.dismiss();
                                mBlockingElement = null;
                            }
                            mTaskRouteManager.setTask(rootTask);
                            task = mTaskRouteManager.getPrev();
                        } else if (!mTaskRouteManager.hasSetRootTask(rootTask)) {
                            mTaskRouteManager.setTask(rootTask);
                            task = mTaskRouteManager.getPrev();
                        } else {
                            task = mTaskRouteManager.getNext();
                        }

                        // A filling failure is logged and the route view is still shown.
                        if (task != null) {
                            try {
                                fillTask(task);
                            } catch (Exception e) {
                                Log.e(TAG, "Error filling task", e);
                            }
                        }

                        showTaskWithRouteSelector(zoomBlocked);

                    } finally {
                        // The "showtask" progress is released and the recalc block reapplied even
                        // when filling or display threw.
                        hideProgress();
                        lockUIIfRecalcInProgress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }


    /**
     * Counts the root's children and checks lunch eligibility off the UI thread; the selector
     * shows only for more than one child, so e.g. a single child gives the card without the
     * selector.
     */
    @Background
    protected void showTaskWithRouteSelector(boolean zoomBlocked) {
        if (mTaskRouteManager != null) {
            Task currentRootTask = mTaskRouteManager.getTask();
            if (currentRootTask != null) {
                long count = mTaskDataSource.getChildrenCount(currentRootTask.localId);
                boolean canStartLunch = mTaskDataSource.canStartLunch(currentRootTask);
                showTaskWithRouteSelector(zoomBlocked, count > 1, canStartLunch);
            }
        }
    }
    /**
     * Same lookups as showTaskWithRouteSelector, but only refreshes the card and its buttons
     * without redrawing map objects.
     */
    @Background
    protected void updateTaskInfoRowView() {
        if (mTaskRouteManager != null) {
            Task currentRootTask = mTaskRouteManager.getTask();
            if (currentRootTask != null) {
                long count = mTaskDataSource.getChildrenCount(currentRootTask.localId);
                boolean canStartLunch = mTaskDataSource.canStartLunch(currentRootTask);
                showTaskInfoRowView( count > 1, canStartLunch);
            }
        }
    }
    /**
     * Binds the current task, or the root when no child is current.
     */
    private void showTaskInfoRowView( boolean pShowSelector, boolean pShowLunch) {
        if (mTaskRouteManager != null) {
            Task currentRootTask = mTaskRouteManager.getTask();
            if (currentRootTask != null) {
                showRouteView(pShowSelector, pShowLunch);
                Task currentTask = mTaskRouteManager.getCurrentTask();
                if (currentTask == null) {
                    currentTask = currentRootTask;
                }
                bindTask(currentTask);
            }
        }
    }
    /**
     * Draws the previous task's target together with the current task's objects and then binds the
     * current task to the card, falling back to the root when no child is current.
     */
    private void showTaskWithRouteSelector(boolean zoomBlocked, boolean pShowSelector, boolean pShowLunch) {
        if (mTaskRouteManager != null) {
            // getPrev is read before the current task so its target can be drawn alongside.
            Task prevTask = mTaskRouteManager.getPrev();
            Task currentRootTask = mTaskRouteManager.getTask();
            if (currentRootTask != null) {
                showRouteView(pShowSelector, pShowLunch);
                Task currentTask = mTaskRouteManager.getCurrentTask();
                if (currentTask == null) {
                    currentTask = currentRootTask;
                }
                showTaskObjects(prevTask, currentTask, zoomBlocked);
                bindTask(currentTask);
            }
        }
    }

    /**
     * Records the call on the task first, then opens the dialer with the trimmed number;
     * ACTION_DIAL only fills in the number and the user still places the call.
     */
    @UiThread
    void handleTaskInfoTelephoneClick(final Task task, String phone){
        Log.v("TEST", "clicked on "+phone+" "+task.getParentId().toString());
        mTaskPhoneCallStatus.writeMadePhoneCallToTask(task,phone);

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:"+phone.trim()));
        startActivity(callIntent);
    }

    @ViewById(R.id.taskRFIDStatusView)
    LinearLayout mTaskRFIDStatusView;


    /**
     * Rebuilds the RFID circle row from scratch. Expected tags come first, green when their map
     * value is true; then received tags that were not expected, black when blank and yellow
     * otherwise. Tapping a circle toasts its tag.
     */
    @UiThread
    void updateTaskRFIDRow(Task task) {
        mTaskRFIDStatusView.removeAllViews();

        TaskRFIDParser p = new TaskRFIDParser();
        // Parses with the settings loaded in onResume.
        p.parseTask(task,mCurrentUserSettings);

        boolean hasCircles = false;
        for (final String key : p.getExpectedRfidMap().keySet()) {
            TextView circle = getRFIDCircle();

            // Expected tags with a false value keep the circle's layout background.
            if (p.getExpectedRfidMap().get(key)) {
                circle.setBackgroundResource(R.drawable.rfid_circle_green);
            }

            circle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(MapTab.this,key, Toast.LENGTH_LONG).show();
                    Log.v("TEST", "cliick" +key);

                }
            });
            mTaskRFIDStatusView.addView(circle);
            hasCircles = true;
        }

        for (final String rfid : p.getReceivedRfidMap().keySet()) {
            if (!p.getExpectedRfidMap().containsKey(rfid)) {

                TextView circle = getRFIDCircle();
                if (rfid.trim().equals("")) {
                    circle.setBackgroundResource(R.drawable.rfid_circle_black);

                } else {
                    circle.setBackgroundResource(R.drawable.rfid_circle_yellow);
                }

                circle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(MapTab.this,rfid, Toast.LENGTH_LONG).show();
                        Log.v("TEST", "cliick" + rfid);

                    }
                });


                mTaskRFIDStatusView.addView(circle);
                hasCircles = true;
            }
        }
        // INVISIBLE keeps the row's space in the layout, unlike GONE.
        if(hasCircles){
            mTaskRFIDStatusView.setVisibility(View.VISIBLE);
        }else{
            mTaskRFIDStatusView.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * REUSE runs the body directly when already on the UI thread and posts it otherwise, so
     * background callers such as onRoutePrevClick can call it.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void bindTask(final Task pTask) {
        Log.v("TEST", "BINDING TASK");
        if (pTask != null) {
            // For Latraps tasks the title is rebuilt from JSON in the description: a child shows
            // its 1-based position among ordered siblings with required and transported units, a
            // root shows the day and the total transported units, and both end with the from and
            // to names behind red labels.
            boolean isLatraps = TaskType.isLatraps(pTask.getTypeId());
            String taskString = mTaskNameGenerator.getName(pTask);
            if(isLatraps){
                StringBuilder taskStringBuilder = new StringBuilder(taskString);
                final ObjectMapper mapper = new ObjectMapper();
                try {
                    LatrapsTaskNameProperties props = mapper.readValue(pTask.getDescription(), LatrapsTaskNameProperties.class);
                    String firstLine ;
                    if (pTask.localParentId != 0) {
                        List<Task> children = mTaskDataSource.getChildrenOrdered(pTask.localParentId);
                        // Starts from the stored order index and is overwritten by the position
                        // found among the parent's ordered children; e.g. the third child becomes
                        // 3.
                        Integer index = pTask.getOrderIndex();
                        for (int i = 0; i < children.size(); i++) {
                            if (pTask.equals(children.get(i))) {
                                index = i + 1;
                                break;
                            }
                        }
                        String unitNameForTransfer = mTaskTemplater.getUnitName(pTask);

                        firstLine = "Brauciens:" + index.toString() + " [" + pTask.unitsRequired.toString() + " " + unitNameForTransfer + "]";
                        firstLine += "<br/> Aizvests: [" + pTask.unitsTransported.toString() + " " + unitNameForTransfer + "]";

                    }else{
                        String unitNameForTransfer = mTaskTemplater.getUnitName(pTask);

                        // The total comes from the templater using the child count, printed as a
                        // double such as "12.5".
                        firstLine = Double.toString(mTaskTemplater.getUnitsTransported(pTask,mTaskTemplater.getTaskChildCount(pTask)));
                        firstLine =  props.day+"    ["+firstLine+" "+unitNameForTransfer+"]";
                    }
                    taskString= firstLine+"<br/>" +
                            "<font size=\"20\" color=\"red\">"+"No "+"</font>"+props.fromName+"<br/>";

                    taskString+="<br/>"+"<font size=\"20\" color=\"red\">"+ "Uz "+"</font>"+props.toName;


                } catch (Exception e) {
                    // Any parse or lookup error falls back to the plain generated name.
                    taskString = mTaskNameGenerator.getName(pTask);
                }


            }
            // Phone links are placed on the rendered text, while the number search below runs on
            // the HTML source.
            Spanned taskStringPlain = Html.fromHtml(taskString);

            SpannableString spanTxt = new SpannableString(taskStringPlain);

            final String text = taskString;

            // Only the first "Tel:" group is used; the pattern takes everything after it up to the
            // next ')' or the end of the text.
            Matcher matcher = mPhonePattern.matcher(text);
            if (matcher.find()) {
                // Semicolons and commas both separate numbers; e.g. "Tel: 123; 456" yields " 123"
                // and " 456", which are trimmed when searched and dialled.
                String[] telOptions = matcher.group(1).replace("Tel:","").replace(";", ",").split(",");
                for (final String tel : telOptions) {


                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            Log.v("MATCHED", "clicked " + tel);

                            handleTaskInfoTelephoneClick(pTask, tel.trim());
                        }
                    };

                    // indexOf finds the first occurrence in the rendered text, so a number that
                    // appears twice is linked only at its first place.
                    int startIndexOfLink = spanTxt.toString().indexOf(tel.trim());
                    int endIndexOfLink = tel.trim().length() + startIndexOfLink;

                    // if index out of bounds, skip this telephone
                    if (startIndexOfLink < 0 || startIndexOfLink >= spanTxt.toString().length() ||
                            endIndexOfLink < 0 || endIndexOfLink >= spanTxt.toString().length()) {
                        continue;
                    }

                    spanTxt.setSpan(clickableSpan, startIndexOfLink, endIndexOfLink,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                Log.v("MATCHED", Arrays.toString(telOptions));

                // LinkMovementMethod makes the spans clickable; the view's own listener handles
                // taps outside a link by opening the task menu.
                mTaskNameTextView.setMovementMethod(LinkMovementMethod.getInstance());
                mTaskNameTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int start = mTaskNameTextView.getSelectionStart();
                        int end = mTaskNameTextView.getSelectionEnd();
                        // A selection of -1/-1 is treated as a tap outside any link; anything else
                        // is left to the link.
                        if (! (start == -1 && end == -1)) // is a click on a link
                        {
                            return;
                        }
                        else {
                            onTaskInfoItemLongClick();
                        }
                    }
                });

            }
            mTaskNameTextView.setText(spanTxt);

            mTaskStatusView.bind(pTask, false);
            // Tasks that can still be started get the start image, others the complete image;
            // onCompleteButtonClick uses the same canBeStarted check.
            if (canBeStarted(pTask)) {
                mCompleteButton.setBackgroundResource(R.drawable.button_start);
            } else {
                mCompleteButton.setBackgroundResource(R.drawable.button_complete);
            }
            // The lower-cased custom icon name picks the card border; "warning" is tested before
            // "vip", so a name containing both gets the warning border.
            String customIconName = mTaskNameGenerator.getCustomIconName(pTask).toLowerCase(Locale.US);
            if (customIconName.contains("warning")) {
                mTaskInfoView.setBackgroundResource(R.drawable.warning_border);
            } else if (customIconName.contains("vip")) {
                mTaskInfoView.setBackgroundResource(R.drawable.red_border);
            } else {
                mTaskInfoView.setBackgroundResource(R.drawable.white_border);
            }

            updateTaskRFIDRow(pTask);
        }
    }

    /**
     * Only ever shows the selector and lunch button; hideRouteSelector and hideLunchButton hide
     * them.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showRouteView( boolean pShowSelector, boolean pShowLunch) {
        if (pShowSelector) {
            mRouteSelectorView.setVisibility(View.VISIBLE);
        }
        if (pShowLunch) {
            lunchButton.setVisibility(View.VISIBLE);
        }

        int paddingElement = Utils.convertDpToPixel(8, this);
        mTaskInfoView.setPadding(paddingElement, paddingElement, paddingElement, paddingElement);
        mTaskInfoItem.setVisibility(View.VISIBLE);
        // Written here and in hideRouteSelector to track whether the card is open.
        routeSelectorVisible =true;
    }

    boolean routeSelectorVisible =false;
    /**
     * Matches "Tel:" and everything after it up to the first ')'; the possessive quantifier keeps
     * it from backtracking.
     */
    private Pattern mPhonePattern = Pattern.compile("(Tel:[^)]++)");

    /**
     * Collapses the card, selector and lunch button, removes the card padding and clears task
     * overlays from the map.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void hideRouteSelector() {
        routeSelectorVisible =false;
        mRouteSelectorView.setVisibility(View.GONE);
        hideLunchButton();
        mTaskInfoItem.setVisibility(View.GONE);
        mTaskInfoView.setPadding(0, 0, 0, 0);

        TaskObjectOverlayManager_.getInstance_(this).clear();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void hideLunchButton() {
        lunchButton.setVisibility(View.GONE);
    }

    /**
     * serial queues calls on one thread, so overlapping route moves draw in order. task1's first
     * target is drawn with task2's targets, routes and objects, and the upcoming tasks are drawn
     * afterwards.
     */
    @Background(serial = "showTaskObjects")
    protected void showTaskObjects(Task task1, Task task2, boolean zoomBlocked) {
        showProgress("showtaskobj");
        try {
            List<TaskObject> targets = new ArrayList<>();
            List<TaskObject> routes = new ArrayList<>();
            List<TaskObject> objs = new ArrayList<>();

            // null when task1 is null or has no target, in which case only task2's objects are
            // drawn.
            TaskObject target = getTaskTarget(task1);
            if (target != null) {
                targets.add(target);
            }

            // fillTask accepts null; nothing is drawn when task2 is null.
            fillTask(task2);

            if (task2 != null) {
                targets.addAll(task2.getTarget());
                routes.addAll(task2.getRoutes());
                objs.addAll(task2.getObjects());

                drawObjects(targets, routes, objs, zoomBlocked);
                showNextTasks();
            }
        } finally {
            // Latraps tasks force the counter to zero so the bar disappears even with other calls
            // pending; other tasks release one count.
            if (task2 != null && TaskType.isLatraps(task2.getTypeId())) {
                hideProgress(true);
            } else {
                hideProgress();
            }
        }
    }

    /**
     * Refreshes and styles the first target of the task so it can be drawn next to the current
     * task's objects.
     */
    private TaskObject getTaskTarget(Task task1) {
        TaskObject to1 = null;
        if (task1 != null && !task1.getTarget().isEmpty()) {
            to1 = task1.getTarget().get(0);
            mTaskManager.refreshObjectProperties(to1);
            GeoJsonObject obj = to1.getGeoJSON();
            if (obj != null) {
                setObjectProperties(obj, new ObjectPropertyFiller(task1, to1, mStatusGroupManager, mTaskNameGenerator));
            }
        }
        return to1;
    }

    /**
     * Draws the targets and routes of the next configured number of tasks faintly after the
     * current one: routes at opacity 0.2 and targets as recoloured copies.
     */
    private void showNextTasks() {
        Settings config = mCurrentUserSettings;
        // Without stored settings no upcoming targets are shown.
        if (config == null) {
            return;
        }
        // A value of 0 or less turns the preview off.
        Integer showNextTargets = config.userSettings.programSettings.showNextTargets;
        if (showNextTargets > 0) {
            List<Task> nextTasks = collectNextTasks(showNextTargets);

            List<TaskObject> targets = new ArrayList<>();
            List<TaskObject> routes = new ArrayList<>();

            for (Task t : nextTasks) {
                fillTask(t);

                // The opacity is set on the route's own GeoJSON, so the change stays on those task
                // objects.
                for (TaskObject r : t.getRoutes()) {
                    if (r != null && r.GeoJSON != null) {
                        r.GeoJSON.getProperties().put("LINE_OPACITY", Float.toString(0.2f));
                    }
                }

                // Targets are copied before recolouring so the task's own target keeps its colour;
                // a target whose copy fails is left out.
                for (TaskObject tr : t.getTarget()) {
                    if (tr != null && tr.GeoJSON != null) {
                        try {
                            TaskObject tr2 = new TaskObject();
                            tr2.copyFrom(tr);
                            // deep copy of the GeoJSON through a serialization round trip
                            tr2.GeoJSON = Json.reader(GeoJsonObject.class).readValue(Json.writer().writeValueAsBytes(tr.GeoJSON));
                            tr2.GeoJSON.getProperties().put("LINE_COLOR", "FF96A0");
                            targets.add(tr2);
                        } catch (IOException e) {
                            // do nothing
                        }
                    }
                }

                routes.addAll(t.getRoutes());
            }

            showTargetAndRoutes(targets, routes);
        }
    }

    /**
     * Asks the route manager for tasks 1 to N ahead and stops at the first null; e.g. N = 3 with
     * only two more tasks yields two.
     */
    @NonNull
    private List<Task> collectNextTasks(Integer showNextTargets) {
        List<Task> nextTasks = new ArrayList<>();
        for (int i = 1; i <= showNextTargets; i++) {
            Task task = mTaskRouteManager.get(i);
            if (task == null) {
                break;
            } else {
                nextTasks.add(task);
            }
        }
        return nextTasks;
    }

    /**
     * Adds targets and routes to the overlay manager and redraws the map once.
     */
    @UiThread
    void showTargetAndRoutes(List<TaskObject> targets, List<TaskObject> routes) {
        showTargets(targets);
        showRoutes(routes);
        mMapManager.invalidate();
    }

    /**
     * Draws the objects of a set of task ids; a null event or set is ignored.
     */
    public void onEventMainThread(ShowTasksEvent event) {
        if(event != null && event.tasks != null)
        loadTasksObjects(event.tasks);
    }

    /**
     * Loads each task, styles its objects and draws targets, routes and objects together with the
     * zoom preference; on an error its message is shown, and the progress is released in every
     * case.
     */
    @Background
    void loadTasksObjects(Set<Long> tasks) {
        showProgress("loadtaskobj");
        List<TaskObject> targets = new ArrayList<>();
        List<TaskObject> routes = new ArrayList<>();
        List<TaskObject> objs = new ArrayList<>();
        try {
            CloseableIterator<Task> resTasks = mTaskDataSource.getByIds(tasks);
            while (resTasks.hasNext()) {
                Task t = resTasks.next();
                fillTask(t);

                targets.addAll(t.getTarget());
                routes.addAll(t.getRoutes());
                objs.addAll(t.getObjects());
            }
            drawObjects(targets, routes, objs, mPrefs.use_zoom().get());
        } catch (Exception e) {
            showError(e.getMessage());
        } finally {
            hideProgress();
        }
    }

    @StringRes(R.string.acc)
    String mAccString;
    @StringRes(R.string.bearing)
    String mBearingString;
    @StringRes(R.string.satellites)
    String mSatellitesString;
    @StringRes(R.string.provider)
    String mProviderString;
    @StringRes(R.string.lon)
    String mLonString;
    @StringRes(R.string.lat)
    String mLatString;
    @StringRes(R.string.speed)
    String mSpeedString;
    @StringRes(R.string.km)
    String mKmString;
    @StringRes(R.string.time_now)
    String mTimeNowString;
    @StringRes(R.string.username)
    String mUsernameString;
    @StringRes(R.string.email)
    String mEmailString;

    /**
     * Routes from the last sticky Location to the first point geometry among the objects and
     * starts LocationTrackingService with that point as destination; nothing happens without a
     * location or a point.
     */
    @UiThread
    void route(List<TaskObject> objs) {
        Location location = EventBus.getDefault().getStickyEvent(Location.class);
        Point dstPoint = Iterables.getFirst(
                Iterables.filter(Iterables.transform(objs, TaskObject.GEO_JSON_OBJECT_EXTRACTOR), Point.class), null);
        if (dstPoint != null && location != null) {
            GeoPoint dstGeoPoint = Utils.toPoint(dstPoint.getCoordinates());
            Utils.routeWithGoogleMaps(this, new GeoPoint(location), dstGeoPoint);
            Intent intent = LocationTrackingService_.intent(this).get();
            intent.putExtra(LocationTrackingService.LOCATION, (Parcelable) dstGeoPoint);
            startService(intent);
        }
    }

    /**
     * Styles every GeoJSON object of the task for drawing: objects and targets with
     * ObjectPropertyFiller, routes with RoutePropertyFiller; objects without geometry are skipped.
     * A null task is ignored.
     */
    private void fillTask(Task task1) {
        if (task1 != null) {
            // Properties are refreshed first so the fillers read current values.
            mTaskManager.refreshObjectsProperties(task1);

            Iterable<TaskObject> concat = Iterables.concat(task1.getObjects(), task1.getTarget());
            for (TaskObject to : concat) {
                GeoJsonObject obj = to.getGeoJSON();
                if (obj != null) {
                    setObjectProperties(obj, new ObjectPropertyFiller(task1, to, mStatusGroupManager, mTaskNameGenerator));
                }
            }
            for (TaskObject to : task1.getRoutes()) {
                GeoJsonObject obj = to.getGeoJSON();
                if (obj != null) {
                    setObjectProperties(obj, new RoutePropertyFiller(task1, to, mStatusGroupManager, mTaskNameGenerator));
                }
            }
        }
    }

    /**
     * Writes the drawing values into the GeoJSON property map under fixed keys, overwriting
     * earlier values; showNextTasks later changes LINE_OPACITY and LINE_COLOR through the same
     * keys.
     */
    private void setObjectProperties(GeoJsonObject obj, ObjectPropertyFiller filler) {
        if (obj != null) {
            Map<String, Object> props = obj.getProperties();
            props.put("FILL_COLOR", filler.getFillColor());
            props.put("FILL_OPACITY", filler.getFillOpacity());
            props.put("LINE_COLOR", filler.getLineColor());
            props.put("LINE_OPACITY", filler.getLineOpacity());
            props.put("LINE_WIDTH", filler.getLineWidth());
            props.put("NUMBER", filler.getNumber());
            props.put("NAME", filler.getName());
            props.put("STATUS", filler.getStatus());
            props.put("OUTER_COLOR", filler.getOuterColor());
            props.put("CUSTOM_ICON", filler.getCustomIcon());
        }
    }

    /**
     * Passes routes to the overlay manager obtained through getInstance_.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showRoutes(List<TaskObject> routes) {
        TaskObjectOverlayManager_.getInstance_(this).addRoutes(routes);
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void showTargets(List<TaskObject> targets) {
        TaskObjectOverlayManager_.getInstance_(this).addTargets(targets);
    }

    /**
     * The map manager is handed over on each call so the overlay manager draws into this
     * activity's map.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void drawObjects(List<TaskObject> targets, List<TaskObject> routes, List<TaskObject> objs, boolean zoomBlocked) {
        TaskObjectOverlayManager manager = TaskObjectOverlayManager_.getInstance_(this);
        manager.setMapManager(mMapManager);

        manager.drawObjects(targets, routes, objs, zoomBlocked);

    }

    /**
     * Creates the map, hooks its listeners, inserts the map view under the layout's other children
     * and sets how map objects are coloured before loading the saved map state.
     */
    private void setupMaps() {
        mMapManager = new MapManager(this, getSupportFragmentManager());
        mMapManager.addTrafficStateListener(mTrafficStateListener);
        mMapManager.addFollowLocationListener(mFollowLocationListener);
        // osmdroid's DelayedMapListener passes scroll and zoom events on after a 25 ms delay; each
        // one restarts the follow timeout.
        mMapManager.setMapListener(new DelayedMapListener(new MapListener(), 25));

        if (mMapManager.getOtherManager() != null) {
            mMapManager.getOtherManager().addStateChangedListener(mStateChangedListener);
        }

        // The map view goes in at index 0 of the layout root, so the buttons declared in the
        // layout draw above it.
        ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup layout = (RelativeLayout) group.getChildAt(0);
        layout.addView(mMapManager.getMap(), 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        MapObjectManager mapObjectManager = MapObjectManager.get(this);

        mapObjectManager.setMapManager(mMapManager);
        // Colours an object from the group field setting named "Status" and the object's "Status"
        // value; e.g. a value whose setting holds "#FF0000" gives that colour. Any failure, such
        // as no such field, an unknown value or a bad colour string, falls back to the object's
        // fill colour, and a null object gets 0xFF0000FF.
        mapObjectManager.setColorFunction(new Function<MapObject, Integer>() {
            @Override
            public Integer apply(MapObject input) {
                int color = 0xFF0000FF;
                if (input != null) {
                    try {
                        String s = input.extraFields.get("Status");

                        // Iterables.find without a default throws when no field matches, which
                        // lands in the catch.
                        Map.Entry<String, FieldSettings> entry = Iterables.find(
                                input.getGroup().getFieldsSettings().entrySet(),
                                new ObjectGroup.FieldSettingsNamePredicate("Status"));
                        if (entry != null) {
                            FieldSettings fs = entry.getValue();
                            color = Color.parseColor(fs.values.get(s).color);
                        }
                    } catch (Exception e) {
                        color = input.getFillColor();
                    }
                }
                return color;
            }
        });

        // Loads the persisted map state after everything is wired.
        mMapManager.load();

    }

    /**
     * Messages carry an Intent in obj; what 0 shows the Others on the map and what 1 also opens
     * their route selection. Every message first posts TabSelectionEvent(0), and other values do
     * nothing more.
     */
    private void setupHandlers() {
        showOnMapHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = (Intent) msg.obj;
                EventBus.getDefault().post(new TabSelectionEvent(0));
                switch (msg.what) {
                    case 0:
                        showOnMap(intent);
                        break;
                    case 1:
                        showRoute(intent);
                        break;
                }
            }
        };
    }

    /**
     * Reads the Others from KEY_OTHERS and posts the drawing to the main handler; the callback
     * releases the progress and zooms to them.
     */
    private void showOnMap(Intent intent) {
        final List<Other> others = Lists.newArrayList();
        ArrayList<Parcelable> arrayListExtra = intent.getParcelableArrayListExtra(KEY_OTHERS);
        for (Parcelable parcelable : arrayListExtra) {
            others.add((Other) parcelable);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress("showonmap");

                mMapManager.getOtherManager().showOthers(others,
                        new ShowOthersCallbackAdapter(true));
            }
        });
    }

    /**
     * Like showOnMap, but also opens the route selection for the same Others before showing them.
     */
    private void showRoute(Intent intent) {
        final ArrayList<Other> others = Lists.newArrayList();
        ArrayList<Parcelable> arrayListExtra = intent.getParcelableArrayListExtra(KEY_OTHERS);
        for (Parcelable parcelable : arrayListExtra) {
            others.add((Other) parcelable);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress("showroute");
                mMapManager.getOtherManager().getOtherRouteManager().showOthersRouteSelect(others, false);
                mMapManager.getOtherManager().showOthers(others, new ShowOthersCallbackAdapter(true));
            }
        });
    }

    /**
     * Frees map resources under memory pressure.
     */
    @Override
    public void onLowMemory() {
        Log.v(TAG, "LOW MEMORY");
        mMapManager.clean();
        super.onLowMemory();
    }

    /**
     * Releases in order: notifiers, scheduler, dialogs and croutons, receiver and EventBus, group
     * manager and loader, map listeners, then the map and the bookmark database. The static
     * handler is cleared so senders find none.
     */
    @Override
    protected void onDestroy() {
        mMissingRFIDWeightNotifier.close();
        mNearObjectNotifier.close();
        mScheduledExecutorService.shutdown();
        DialogUtils.destroy(mDialog);
        Crouton.cancelAllCroutons();

        unregisterReceiver();

        mGroupManager.close();

        getSupportLoaderManager().destroyLoader(0);

        mMapManager.setMapListener(null);
        mMapManager.removeTrafficStateListener(mTrafficStateListener);
        mMapManager.removeFollowLocationListener(mFollowLocationListener);
        mMapManager.getOtherManager().removeStateChangedListener(mStateChangedListener);

        mMapManager.close();

        mBookmarkDbHelper.close();
        showOnMapHandler = null;
        super.onDestroy();

    }

    /**
     * Map state goes into the bundle and is also persisted.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapManager.saveState(outState);
        mMapManager.save();
    }

    /**
     * Restores the map state from the bundle and reloads the map.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMapManager.loadState(savedInstanceState);
        mMapManager.load();
    }

    /**
     * Registers the broadcast receiver and EventBus here; the two-thread scheduler runs the follow
     * and distance jobs started in onResume and is shut down in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver();

        mScheduledExecutorService = Executors.newScheduledThreadPool(2);
    }

    /**
     * Runs 3.5 seconds after a first exit press and resets the flag; cancelled by its id when back
     * is pressed again.
     */
    @Background(delay = 3500, id = "cancelExitAppTimeout")
    protected void cancelExitAppTimeout() {
        mExitPressAgain = false;
    }

    /**
     * A press first clears whichever map state is showing: a drawn route, search results, or task
     * overlays shown without the task card. Only when none applied does it count toward leaving,
     * which needs two presses within 3.5 seconds.
     */
    @Override
    public void onBackPressed() {
        // Cancels the pending reset so the second press still sees the flag set.
        BackgroundExecutor.cancelAll("cancelExitAppTimeout", true);
        Log.v("TEST", "bak pressed");

        boolean exit = true;
        if (mMapManager.getRouteManager().isShowingRoute()) {
            mMapManager.getRouteManager().clear();
            exit = false;
        }
        if (!mMapManager.getSearchManager().isEmpty()) {
            mMapManager.getSearchManager().clearOverlay(mMapManager);
            exit = false;
        }
        TaskObjectOverlayManager manager = TaskObjectOverlayManager_.getInstance_(this);
        // Task overlays are kept while the task card is visible, so back does not remove the
        // current task's drawing.
        if (manager.isShowingObjects() && mTaskInfoItem.getVisibility() != View.VISIBLE) {
            manager.clear();
            exit = false;
        }

        if (exit) {
            if (!mExitPressAgain) {
                mExitPressAgain = true;
                Toast.makeText(this, pressAgainToExit, Toast.LENGTH_LONG).show();
                cancelExitAppTimeout();
                return;
            } else {
                try {
                    // Exceptions from the default back handling are swallowed.
                    super.onBackPressed();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    private Settings mCurrentUserSettings;
    private MapObject mLastEditObject;
    private BroadcastReceiver mReceiver;
    private WeakReference<Dialog> mDialog;
    private ScheduledExecutorService mScheduledExecutorService;
    private BookmarkDbAdapter mBookmarkDbHelper;

    /**
     * Starts the follow and distance jobs, reloads mCurrentUserSettings, restores the button
     * groups from the static MapParams flags and registers the object click listener that onPause
     * removes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "ON RESUME");
        updateShowUserRouteButtonLabel();

        // On resume the beacon service is started again only for the isLVMZDZ user.
        if (mUserManager.isLVMZDZ() && !isMyServiceRunning(BeaconTaskService_.class)) {
            BeaconTaskService_.intent(this).start();
        }

        mCurrentUserSettings = mSettingsManager.getCurrentUserSettings();

        // Checks once a second: when a deadline is set, the timeout preference is on, follow mode
        // is off and the deadline has passed, follow mode comes back on. E.g. a 30 s timeout after
        // a scroll re-enables following about 30 s later.
        mEnableFollowFuture = mScheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mPressMyLocationTime > 0) {
                    if (mPrefs.use_follow_timeout().get()) {
                        if (!mMapManager.isFollow() && (System.currentTimeMillis() >= mPressMyLocationTime)) {
                            setFollowUser(true);
                        }
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);

        // Every 5 seconds computes the distance from the sticky location to the processing task
        // and shows it; with the preference off the view is hidden at once.
        if (mPrefs.show_distance_to_target().get()) {
            mShowDistanceToTargetFuture = mScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Location location = mEventBus.getStickyEvent(Location.class);
                    if (location != null) {
                        final Task task = mTaskDataSource.getProcessingChildRecursive(0L);

                        if (task != null) {
                            double distance = mDistanceToTargetCalculator.calculate(task, location);
                            setDistanceToTargetTextView(distance);
                        }
                    }
                }
            }, 0, 5, TimeUnit.SECONDS);
        } else {
            setDistanceToTargetTextView(0d);
        }

        // Restores the hidden state of both button groups; the flags are static, so they outlive
        // recreation.
        showRightButtons(!MapParams.bottomRightButtonsHidden);
        showLeftButton(!MapParams.bottomLeftButtonsHidden);
        MapObjectManager.get(this).addMapObjectClickListener(mMapObjectClickListener);

        // The task from the intent is shown again on each resume.
        if (showTask != null) {
            showTask(showTask);
        }
    }


    private ScheduledFuture mEnableFollowFuture;
    private ScheduledFuture mShowDistanceToTargetFuture;

    @UiThread
    void setFollowUser(boolean value) {
        mMapManager.setFollowUser(value);
    }

    /**
     * Cancels both jobs with interruption, saves the map and removes the object click listener
     * added in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mEnableFollowFuture != null) {
            mEnableFollowFuture.cancel(true);
        }
        if (mShowDistanceToTargetFuture != null) {
            mShowDistanceToTargetFuture.cancel(true);
        }

        mMapManager.save();
        MapObjectManager.get(this).removeMapObjectClickListener(mMapObjectClickListener);
    }

    /**
     * Handles the buttons registered in setupControls: zoom buttons by identity, the menu by id.
     */
    @Override
    public void onClick(View view) {
        Log.v("TEST", "CLIKING");
        setFollowUserTime();

        final int id = view.getId();
        if (zoomInButton.equals(view)) {
            mMapManager.zoomIn();
        } else if (zoomOutButton.equals(view)) {
            mMapManager.zoomOut();
        } else if (id == R.id.menu) {
            eu.rallanor.activities.MenuTabActivity_.intent(this).start();
        }
    }


    /**
     * Maps a menu position to an action by task type; the positions follow the entries left by
     * onTaskInfoItemLongClick. Multitask is checked before Latraps, so a task that is both uses
     * the multitask numbering. Errors, including a null current task, are logged.
     */
    private final DialogInterface.OnClickListener mOnTaskItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
            Task rootTask = mTaskRouteManager.getCurrentTask();
            try {
                Integer taskType = rootTask.getTypeId();
                if (TaskType.isMultitask(taskType)) {
                    switch (item) {
                        case 0:
                            onTaskSpecifyUnitsClick();
                            break;
                        case 1:
                            onTaskAddPictureClick();
                            break;
                        case 2:
                            onTaskEditClick();
                            break;
                        case 3:
                            routeToTaskTarget(rootTask);
                            break;
                        case 4:
                            resetTaskRouteManager();
                            break;
                    }
                } else if (TaskType.isLatraps(taskType)) {
                    switch (item) {
                        case 0:
                            onTaskSpecifyUnitsClick();
                            break;
                        case 1:
                            onTaskAddPictureClick();
                            break;
                        case 2:
                            onTaskAddSubtaskClick();
                            break;
                        case 3:
                            onTaskEditClick();
                            break;
                        case 4:
                            routeToTaskTarget(rootTask);
                            break;
                        case 5:
                            resetTaskRouteManager();
                            break;
                    }
                } else {
                    switch (item) {
                        case 0:
                            onTaskAddPictureClick();
                            break;
                        case 1:
                            onTaskEditClick();
                            break;
                        case 2:
                            routeToTaskTarget(rootTask);
                            break;
                        case 3:
                            resetTaskRouteManager();
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }

        }
    };

    @Click(R.id.routePrev)
    @Background
    void onRoutePrevClick() {
        hyperionRunningAndWifiEnabled();
        setFollowUserTime();
        showProgress("routeprevcl");

        try {
            Task currTask = mTaskRouteManager.moveToPrev();
            Task nextTask = mTaskRouteManager.getPrev();
            // fillTask runs only when a first target exists without geometry.
            if (nextTask != null && !nextTask.getTarget().isEmpty()
                    && nextTask.getTarget().get(0).getGeoJSON() == null) {
                fillTask(nextTask);
            }
            showTaskObjects(nextTask, currTask, mPrefs.use_zoom().get());
            bindTask(currTask);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            hideProgress();
        }
    }

    /**
     * UI-thread click entry: restarts the follow timeout and hands over to the background overload
     * with the zoom preference.
     */
    @Click(R.id.routeNext)
    void onRouteNextClick() {
        setFollowUserTime();
        onRouteNextClick(mPrefs.use_zoom().get());
    }

    /**
     * Moves the route forward and draws the old current task's target with the new task; nothing
     * changes when there is no next task.
     */
    @Background
    void onRouteNextClick(boolean zoomBlocked) {
        showProgress("routenextcl");

        try {
            Task prevTask = mTaskRouteManager.getCurrentTask();
            Task currTask = mTaskRouteManager.moveToNext();
            if (currTask != null) {
                showTaskObjects(prevTask, currTask, zoomBlocked);
                bindTask(currTask);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        } finally {
            hideProgress();
        }

    }

    /**
     * Resets the route, hides the card and clears any task overlays.
     */
    void resetTaskRouteManager() {
        mTaskRouteManager.reset();
        hideRouteSelector();
        TaskObjectOverlayManager manager = TaskObjectOverlayManager_.getInstance_(this);
        if (manager.isShowingObjects()) {
            manager.clear();
        }
    }

    /**
     * Opening the panel fills it at once from the last sticky location instead of waiting for the
     * next fix.
     */
    @Click(R.id.info)
    void onToggleInfoClick() {
        setFollowUserTime();
        if (infoText.getVisibility() == View.GONE) {
            mInfoVisible = true;
            transparentPanel.setBackgroundResource(R.drawable.transparent_rounded);
            infoText.setVisibility(View.VISIBLE);

            Location location = EventBus.getDefault().getStickyEvent(Location.class);
            if (location != null) {
                onEventMainThread(location);
            }
        } else {
            mInfoVisible = false;
            transparentPanel.setBackgroundColor(Color.TRANSPARENT);
            infoText.setVisibility(View.GONE);
        }
    }


    /**
     * Reloads other users without zooming; the callback releases the progress.
     */
    @Click(R.id.refresh)
    void onRefreshClick() {
        setFollowUserTime();
        showProgress("refreshclick");
        mMapManager.getOtherManager().showOthers(new ShowOthersCallbackAdapter(false));
    }

    @Pref
    MapPostPref_ mPrefs;
    /**
     * Toggles other users: hides them when shown, otherwise loads and zooms to them. A hint dialog
     * appears on the first use.
     */
    @Click(R.id.show)
    void onShowOthersClick() {
        setFollowUserTime();
        if (!mPrefs.first_linked_users().get()) {

            mPrefs.edit().first_linked_users().put(true).apply();
            mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this, R.string.first_linked_users, null));
        }

        if (mMapManager.getOtherManager().isShowing()) {
            mMapManager.getOtherManager().hideOthers();
        } else {
            showProgress("showotherclick");
            mMapManager.getOtherManager().showOthers(new ShowOthersCallbackAdapter(true));
        }
    }

    @ViewById(R.id.lunch)
    ImageButton lunchButton;

    /**
     * Asks for confirmation, then starts a lunch break for the current task in the background.
     */
    @Click(R.id.lunch)
    void onLunchClick() {
        setFollowUserTime();
        final Task current = mTaskRouteManager.getCurrentTask();
        if (current != null && !isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm_lunch_title)
                    .setMessage(R.string.confirm_lunch)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startLunch(current);
                        }
                    }).setNegativeButton(R.string.no, null).create();
            dialog.show();
        }
    }

    /**
     * Opens the app named by RPP_PACKAGE_NAME when installed. A processing task must exist so the
     * call can be logged on it as "RPP", otherwise a task-not-found dialog appears; without the
     * app an install dialog is shown.
     */
    @Click(R.id.rppCall)
    void onRppButtonClick() {

        Intent i = getPackageManager().getLaunchIntentForPackage(RPP_PACKAGE_NAME);
        if (i != null) {
            Task t = mTaskDataSource.getProcessingChildRecursive(0L);
            if (t != null) {
                mTaskPhoneCallStatus.writeMadePhoneCallToTask(t,"RPP");
                startActivity(i);
            } else {
                showTaskNotFoundDialog();
            }

        } else {
            showRPPAppNotFoundDialog();
        }


    }

    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";
    private static final String GOOGLE_PLAY_URI = "https://play.google.com/store/apps/details?id=";
    private static final String RPP_PHONE_NUMBER = "RPP";

    private void showTaskNotFoundDialog() {
        AlertDialog rppNotFoundDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.task_not_found)
                .setMessage(R.string.select_task)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        rppNotFoundDialog.show();
    }

    /**
     * Offers to open the store page; the intent is limited to the Play Store package, and a
     * message appears when nothing can handle it.
     */
    private void showRPPAppNotFoundDialog() {
        AlertDialog rppNotFoundDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rpp_app_not_found)
                .setMessage(R.string.rpp_app_advice)
                .setPositiveButton(R.string.dialog_install_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                        googlePlayIntent.setData(Uri.parse(GOOGLE_PLAY_URI + RPP_PACKAGE_NAME));
                        googlePlayIntent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
                        if (googlePlayIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(googlePlayIntent);
                        } else {
                            new AlertDialog.Builder(MapTab.this)
                                    .setTitle(R.string.google_play_not_found)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create().show();
                        }

                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
        rppNotFoundDialog.show();
    }

    /**
     * On success shows the lunch child's parent and hides the lunch button; an IOException shows
     * its message, and the progress is released either way.
     */
    @Background
    void startLunch(Task task) {
        showProgress("startlunch");

        try {
            Task child = mTaskDataSource.startLunch(task);
            if (child != null) {
                showTask(child.localParentId);
                hideLunchButton();
            }
        } catch (IOException e) {
            DialogUtils.showErrorDialog(this, e.getMessage());
        } finally {
            hideProgress();
        }
    }

    /**
     * Activity.onTouchEvent only receives touches no view consumed. The coordinates are stored as
     * integers and the event is reported as unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mLastTouchLocation = "x:" + (int) ev.getX() + "y:" + (int) ev.getY();
        return false;
    }

    /**
     * Option 0 reports an unplanned stock visit with a location string; option 1 asks to confirm a
     * vehicle breakdown.
     */
    @Click(R.id.replan_route)
    void onReplanRouteClick() {
        setFollowUserTime();
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.choose)
                    .setItems(R.array.reroute_type, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Location l1 = EventBus.getDefault().getStickyEvent(Location.class);
                                    String loc1 = "";
                                    // Time and location are taken when the option is picked.
                                    String locTime1 = DateFormat.getDateTimeInstance().format(new Date());
                                    if (l1 != null) {
                                        GeoPoint point = Utils.convert(l1);
                                        // Longitude first, six decimals, with the default locale's
                                        // decimal mark; e.g. "x:120y:340 LastLoc 1.500000;2.250000
                                        // Time of click " followed by the time. Without a location
                                        // LastLoc stays empty.
                                        loc1 = String.format("%.6f;%.6f", point.getLongitude(), point.getLatitude());
                                    }
                                    unplannedStockVisit(mLastTouchLocation + " LastLoc " + loc1 + " Time of click " + locTime1);
                                    break;
                                case 1:
                                    confirmVehicleBrokenCall();
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * Background entry that opens the recalculation confirmation with the location string.
     */
    @Background
    void unplannedStockVisit(String loc1) {
        confirmTaskRecalcCall(loc1);
    }

    /**
     * Replaces any existing blocking dialog with a new non-cancelable empty one.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void openScreenBlockingDialog() {
        if (mBlockingElement != null) {
            mBlockingElement.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false).create();
        mBlockingElement = dialogBuilder.show();
    }

    /**
     * Reopens the blocking dialog when the current task's parent still has a recalculation
     * pending; parent 0 counts as no parent.
     */
    public void lockUIIfRecalcInProgress() {
        Task currentTask = this.mTaskRouteManager.getCurrentTask();
        if (currentTask != null && currentTask.getParentId() != 0) {
            Integer pparentID = currentTask.getParentId();

            if (mRecalcTasks.containsKey(pparentID)) {
                openScreenBlockingDialog();
            }
        }

    }

    /**
     * Confirms before vehicleBroken sends the breakdown.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void confirmVehicleBrokenCall() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.vehicle_broken_confirm_title)
                .setMessage(R.string.vehicle_broken_confirm_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        vehicleBroken();
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
        dialog.show();
    }

    /**
     * On confirmation marks the current task's parent as recalculating, blocks the screen and
     * sends an "OVERFLOW" sync with the location string. A parent already pending is not sent
     * twice, and parent 0 is skipped.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void confirmTaskRecalcCall(final String pLocation) {
        final MapTab self = this;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.task_recalc_confirm_title)
                .setMessage(R.string.task_recalc_confirm_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Task currentTask = mTaskRouteManager.getCurrentTask();
                        if (currentTask != null && currentTask.getParentId() != 0) {
                            Integer pparentID = currentTask.getParentId();
                            if (!mRecalcTasks.containsKey(pparentID)) {

                                mRecalcTasks.put(pparentID, true);
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(self);
                                dialogBuilder.setCancelable(false).create();

                                mBlockingElement = dialogBuilder.show();
                                mTaskSync.sync("OVERFLOW", Collections.singletonList(currentTask.getParentId()), pLocation);

                            }
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.no, null).create();
        dialog.show();
    }

    /**
     * On failure the block is removed and every before-display marker cleared; on success the
     * block stays until showTask reloads the root.
     */
    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void taskRecalcFinishMessage(Boolean pResult) {
        int dialogText = R.string.task_recalc_success;
        if (pResult) {
            dialogText = R.string.task_recalc_success;
        } else {
            if (mBlockingElement != null) {
                mBlockingElement.dismiss();
            }
            this.mRecalcTasksBeforeDisplay.clear();
            dialogText = R.string.task_recalc_failure;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.task_recalc_status_title)
                .setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();


    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void taskReorderStartedMessage() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.task_reorder_status_title)
                .setMessage(R.string.task_reorder_started)

                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    public void taskReorderedFinishedMessage() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.task_reorder_status_title)
                .setMessage(R.string.task_reorder_finished)
                .setPositiveButton(android.R.string.ok, null).create();
        dialog.show();
    }

    /**
     * Shows the result, marks the task id for a fresh load on next display and removes it from the
     * pending set, so lockUIIfRecalcInProgress stops blocking for it.
     */
    public void onEventAsync(TaskRecalcFinishedEvent pEvent) {
        taskRecalcFinishMessage(pEvent.mFinishState);
        mRecalcTasksBeforeDisplay.put(pEvent.mTaskId, true);
        mRecalcTasks.remove(pEvent.mTaskId);

    }

    /**
     * After a reorder the route manager is reset, so the next showTask sets the root again.
     */
    public void onEventAsync(TaskReorderFinishedEvent pEvent) {
        taskReorderedFinishedMessage();
        mTaskRouteManager.reset();
    }


    public void onEventAsync(TaskReorderStartedEvent pEvent) {
        taskReorderStartedMessage();

    }

    /**
     * Copies the updated fields into the current task object in place, found through equals among
     * the updated tasks.
     */
    public void onEventMainThread(TaskUpdatedEvent pTaskUpdatedEvent) {
        if (mTaskRouteManager != null) {
            Task current = mTaskRouteManager.getCurrentTask();

            if (current != null && pTaskUpdatedEvent.getTasks().contains(current)) {
                int indexOf = pTaskUpdatedEvent.getTasks().indexOf(current);
                current.copy(pTaskUpdatedEvent.getTasks().get(indexOf));
            }
        }

    }


    /**
     * A null task clears the card; otherwise the task's new status is processed by local id.
     */
    public void onEventAsync(TaskAutoStatusChanged pEvent) {
        Task task = pEvent.getTask();
        if (task == null) {
            clearCompletedTask();
        } else {
            processTaskStatusChange(task.localId);
        }
    }

    /**
     * Same handling as TaskAutoStatusChanged.
     */
    public void onEventAsync(TaskStoppedEvent pEvent) {
        Task task = pEvent.getTask();
        if (task == null) {
            clearCompletedTask();
        } else {
            processTaskStatusChange(task.localId);
        }
    }

    public void onEventAsync(HyperionAndWifiRequiredEvent pHyperionAndWifiRequiredEvent) {
        showHyperionWifiNeeded();
    }

    boolean hyperionRunningAndWifiEnabled() {

        return true;
    }


    /**
     * Sends a "BROKEN" sync for the current task's parent and hides the card; tasks without a
     * parent are ignored.
     */
    @Background
    void vehicleBroken() {
        Task currentTask = mTaskRouteManager.getCurrentTask();
        if (currentTask != null && currentTask.getParentId() != 0) {
            mTaskSync.sync("BROKEN", Collections.singletonList(currentTask.getParentId()), null);
            hideRouteSelector();
        }
    }

    /**
     * Starts or stops the tracking service; the button image follows the service's started and
     * stopped events.
     */
    @Click(R.id.start_tracking)
    void onToggleTrackingClick() {
        setFollowUserTime();
        if (!mPrefs.first_start_tracking().get()) {
            mPrefs.edit().first_start_tracking().put(true).apply();
            mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this, R.string.first_start_tracking, null));
        }
        if (mServiceUtils.isRunning(TrackingService_.class)) {
            TrackingService_.intent(this).stop();
        } else {
            TrackingService_.intent(this).start();
        }
    }

    @Click(R.id.invite)
    void onInviteClick() {
        setFollowUserTime();
        InviteActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).new_invite(true).start();
    }

    /**
     * Toasts only when follow mode ends up on.
     */
    @Click(R.id.my_location)
    void onFollowUserClick() {
        setFollowUserTime();
        if (mMapManager.toggleFollowUser()) {
            Toast.makeText(this, R.string.follow_mode_on, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * REUSE lets the broadcast receiver call this directly, since it runs on the UI thread. The
     * first use shows a hint whose button then opens the group selection.
     */
    @Click(R.id.mark_object)
    @UiThread(propagation = UiThread.Propagation.REUSE)
    void onMarkObjectClick() {
        setFollowUserTime();

        if (!mPrefs.first_group_screen().get()) {
            mPrefs.edit().first_group_screen().put(true).apply();
            mDialog = new WeakReference<>(DialogUtils.showInfoDialog(this, R.string.first_group_screen,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface p1, int p2) {
                            showGroupSelectDialog();
                        }
                    }));
        } else {
            showGroupSelectDialog();
        }
    }

    /**
     * Loads groups for the drawn objects; on success the drawn set is replaced and zoomed to when
     * not empty, on failure the button image is reset and a non-empty error is shown.
     */
    void showGroupSelectDialog() {
        final Set<MapObject> objects = MapObjectManager.get(this).getObjects();
        mGroupManager.fetchGroups(new GroupManager.Callback() {
            @Override
            public void success(Set<MapObject> objects) {
                MapObjectManager.get(MapTab.this).clearObjects();

                if (!objects.isEmpty()) {
                    MapObjectManager.get(MapTab.this).drawObjects(objects);
                    zoomToObjects(objects, true);
                }
            }

            @Override
            public void processStart() {
                showProgress("procstartshowgroupsel");
            }

            @Override
            public void processStop() {
                hideProgress();
            }

            @Override
            public void failed(String error) {
                markObjectButton.setBackgroundDrawable(button_place);
                if (!Strings.isNullOrEmpty(error)) {
                    showError(error);
                }
            }
        }, objects);
    }

    @Bean
    GroupDataSource mGroupDataSource;
    @Bean
    GroupManager mGroupManager;


    @Bean
    MapPostDataLoader mLoader;

    /**
     * Clears drawn objects and resets the mark-object button image.
     */
    void removeObjects() {
        MapObjectManager.get(this).clearObjects();
        Utils.setBackground(markObjectButton, button_place);
    }

    /**
     * Toasts only when traffic ends up on.
     */
    @Click(R.id.trafficButton)
    void onToggleTraficClick() {
        setFollowUserTime();
        if (mMapManager.toggleTraffic()) {
            Toast.makeText(this, R.string.traffic_on, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Background click. Startable tasks move to their next processing status, others to their
     * final status; either request is posted only when that status is among the allowed next
     * statuses, and onEventAsync(TaskStatusChangeRequestEvent) handles it.
     */
    @Click(R.id.mapCompleteButton)
    @Background
    void onCompleteButtonClick() {
        setFollowUserTime();
        Task currentTask = mTaskRouteManager.getCurrentTask();
        if (currentTask == null) {
            return;
        }
        if (canBeStarted(currentTask)) {
            Integer processingStatus = mStatusGroupManager.getNextProcessingStatusWithNull(currentTask);
            if (processingStatus != null) {
                Collection<Integer> statuses = mStatusGroupManager.getNextStatuses(currentTask, true);
                if (statuses.contains(processingStatus)) {
                    mEventBus.post(new TaskStatusChangeRequestEvent(currentTask, processingStatus));
                }
            }
        } else {
            Integer finalStatus = mStatusGroupManager.getFinalStatus(currentTask);
            if (finalStatus != null) {
                Collection<Integer> statuses = mStatusGroupManager.getNextStatuses(currentTask, true);
                if (statuses.contains(finalStatus)) {
                    mEventBus.post(new TaskStatusChangeRequestEvent(currentTask, finalStatus, true));
                }
            }
        }
    }
    /**
     * Set by the blocking point button; the next map tap then creates a road block object.
     */
    private boolean waitForBlockChoose =false;

    /**
     * Default, stopped and problem tasks count as startable.
     */
    private boolean canBeStarted(Task task) {
        return mStatusGroupManager.isDefault(task) || mStatusGroupManager.isStopped(task)
                || mStatusGroupManager.isProblem(task);
    }

    /**
     * Opens attribute editing for the comment attributes listed in settings, split on commas and
     * trimmed; duplicates collapse in the set. Needs both a current task and settings.
     */
    @Click(R.id.mapCommentButton)
    @Background
    void onCommentButtonClick() {
        setFollowUserTime();
        Task task = mTaskRouteManager.getCurrentTask();
        if (task == null) {
            return;
        }
        Settings s = this.mCurrentUserSettings;
        if (s == null) {
            return;
        }
        Set<String> keys = new HashSet<>();
        keys.addAll(Splitter.on(",").trimResults().splitToList(s.userSettings.taskSettings.commentButtonAttributes));
        mStatusChangeDialogManager.queryAttributeValues(this, task, keys, null);
    }

    /**
     * Requests status code 5 for the current task when the status rules allow it.
     */
    @Click(R.id.mapProblemButton)
    @Background
    void onProblemButtonClick() {
        setFollowUserTime();
        Task task = mTaskRouteManager.getCurrentTask();
        if (task == null) {
            return;
        }
        if (mStatusGroupManager.getNextStatuses(task, false).contains(5)) {
            mEventBus.post(new TaskStatusChangeRequestEvent(task, 5));
        }
    }


    /**
     * Arms the next map tap to create a road block object and prompts the user to tap.
     */
    @Click(R.id.mapBlockingPointButton)
    @Background
    void onGrazMapBlockingClick() {
        waitForBlockChoose = true;
        showGrazMapBlockingObjectCreateInfo();
    }

    /**
     * Any scroll or zoom restarts the follow timeout; returning true marks the event as handled.
     */
    private final class MapListener implements org.osmdroid.events.MapListener {
        @Override
        public boolean onScroll(ScrollEvent e) {
            Log.v(TAG, "onScroll");
            setFollowUserTime();
            return true;
        }

        @Override
        public boolean onZoom(ZoomEvent e) {
            setFollowUserTime();
            return true;
        }
    }

    /**
     * Releases one progress count when Others arrive and, when zoom is set and the list is not
     * empty, fits the map to their last known locations.
     */
    private final class ShowOthersCallbackAdapter implements OtherManager.ShowOthersCallback {
        private boolean zoom;

        public ShowOthersCallbackAdapter(boolean zoom) {
            this.zoom = zoom;
        }

        @Override
        public void othersLoaded(List<Other> others) {
            hideProgress();
            if (zoom && !others.isEmpty()) {
                mMapManager.zoomTo(Iterables.transform(others, new Function<Other, GeoPoint>() {
                    @Override
                    public GeoPoint apply(Other other) {
                        return other.getLastKnownLocation().toGeoPoint();
                    }
                }));
            }
        }
    }

    private final MapObjectManager.MapObjectClickListener mMapObjectClickListener = new MapObjectManager.MapObjectClickListener() {
        @Override
        public void onClick(MapObject... obj) {
            Log.v("TEST", "clickd object");

            if (obj.length == 1) {
                showObjectInfoDialog(obj[0]);
            } else {
                // Several objects above zoom 13 open the grouped status list; at 13 or below the
                // map is centred on them instead.
                if(mMapManager.getZoom()>13 ){
                    showObjectInfoDialog(obj);
                }else{
                    centerMap(Arrays.asList(obj));
                }
            }
        }
    };

    /**
     * Several objects are grouped by ObjectGroup into an editable status list; a single object
     * gets the action menu.
     */
    @UiThread
    public void showObjectInfoDialog(final MapObject... obj) {
        if (obj.length > 1) {
            buildExpandableList(Multimaps.index(Arrays.asList(obj), MapObject.GROUP_EXTRACTOR));
        } else {
            if (!isFinishing()) {
                final String[] items = getResources().getStringArray(R.array.object_edit_list);
                // Only one action menu at a time: the field is cleared when an item is picked or
                // the dialog is cancelled.
                if (dialog == null) {
                    final MapTab self = this;
                    dialog = new AlertDialog.Builder(this)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialog, int which) {
                                    switch (which) {
                                        case 0: // edit
                                            Log.v("TEST", "showing obj info");
                                            // The object travels through ObjectCache under
                                            // "KEY_EDIT_OBJECT"; onObjectCreated reads the same
                                            // key.
                                            ObjectCache.getInstance().putObject("KEY_EDIT_OBJECT", obj[0]);

                                            Long taskId = 1311l;
                                            ObjectAttributeViewActivity_.intent(self).taskId(taskId).objectView(true).editingObject(true).startForResult(1);
                                            break;
                                        case 1: // duplicate at a clicked location
                                            // Duplicate and move wait for the next map tap, which
                                            // onEventMainThread(MapTappedEvent) handles.
                                            setDuplicateToUserClickLocation(obj[0]);

                                            break;
                                        case 2:// move to my clicked location
                                            // Moving needs the "object/edit" permission.
                                            if (mAccessManager.can("object/edit")) {
                                                setToUserClickLocation(obj[0]);
                                            } else {
                                                Toast.makeText(self, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                                            }

                                            break;
                                        case 3:
                                            // Starts a new task with this object as target; the
                                            // object id must parse as an integer.
                                            TaskActivity_.intent(self).createWithTargetObjId(Integer.parseInt(obj[0].id)).createWithTargetObjName(obj[0].name).start();
                                            break;
                                        case 4: // route
                                            mMapManager.getRouteManager().routeTo(obj[0].getPoint());
                                            break;
                                    }
                                    pDialog.dismiss();
                                    dialog = null;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    MapTab.this.dialog = null;
                                }
                            })
                            .create();
                    dialog.show();

                }
            }
        }
    }

    /**
     * Arms duplicate mode; the next map tap places the copy.
     */
    protected void setDuplicateToUserClickLocation(final MapObject pMapObject) {
        mWaitObjectDuplicate = pMapObject;
        Toast.makeText(this, R.string.click_on_map, Toast.LENGTH_LONG).show();
    }

    private MapObject mWaitObjectDuplicate;

    /**
     * Arms move mode; the next map tap sets the new location.
     */
    protected void setToUserClickLocation(MapObject pMapObject) {
        mWaitObject = pMapObject;
        Toast.makeText(this, R.string.click_on_map, Toast.LENGTH_LONG).show();
    }

    /**
     * Requests a manual, expedited sync of groups and objects when an account exists and the
     * network is up, then loads the new-style groups for the user and offers them. Any error is
     * swallowed.
     */
    @Background
    public void createObjectNewBasedFromOther(String pModelObjectId, Integer pClickedObjectGroupId, GeoPoint pPoint, MapObject pMapObject) {
        try {
            if (!mAccountManager.getAccounts().isEmpty()) {
                if (mNetworkManager.isNetworkAvailable()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    MapObjectGroupSyncAdapter.requestSync(this, bundle);
                    MapObjectSyncAdapter.requestSync(this, true, true, false);

                }
            }
            User loggedInUser = mUserManager.getLoggedInUser();

            createObjectNewBasedFromOtherDialog(pModelObjectId, pClickedObjectGroupId, pPoint, pMapObject,
                    mLoader.getObjectGroupsNew(loggedInUser.getClientId().toString(), String.valueOf(loggedInUser.getId())).groups);
        } catch (Exception e) {

        }


    }

    /**
     * Lists the editable groups sharing the clicked group's AllowedTypeID; when the clicked group
     * is not found, every editable group is listed. The chosen group's id is used to create the
     * copy.
     */
    @UiThread
    public void createObjectNewBasedFromOtherDialog(final String pModelObjectId, Integer pClickedObjectGroupId, final GeoPoint pPoint, final MapObject pMapObject, List<ObjectGroupNew> pNewObjectGroups) {

        final List<ObjectGroupNew> filteredObjectGroups = new ArrayList<>();

        try {
            String typeId = "";
            List<String> names = new ArrayList<>();

            // Finds the clicked group's type; group ids must parse as integers.
            for (ObjectGroupNew group : pNewObjectGroups) {
                if (Integer.parseInt(group.id) == pClickedObjectGroupId) {
                    typeId = group.AllowedTypeID;
                    break;
                }
            }

            for (ObjectGroupNew group : pNewObjectGroups) {
                if (group.isEditable()) {
                    // An empty type means no filtering by type.
                    if (typeId.equals("")) {
                        names.add(group.name);
                        filteredObjectGroups.add(group);
                    } else {
                        if (typeId.equals(group.AllowedTypeID)) {
                            names.add(group.name);
                            filteredObjectGroups.add(group);
                        }
                    }
                }
            }

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Choose group")
                    .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // names and filteredObjectGroups are filled together, so a list
                            // position indexes the same group.
                            ObjectGroupNew group = filteredObjectGroups.get(which);
                            try {
                                executeObjectNewBasedFromOther(pModelObjectId, Integer.parseInt(group.id), pPoint, pMapObject);
                            } catch (Exception e) {

                            }


                        }
                    }).create();
            dialog.show();

        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Creates a road block point in the group set by grazRoadRestrictionMapObjectGroupId and
     * reports the outcome; missing settings or any exception count as failure.
     */
    @Background
    public void createGrazRoadBlockMapObject( GeoPoint pPoint){
        try {
            if (mCurrentUserSettings != null){
                int  grazRoadRestrictionMapObjectGroupId = mCurrentUserSettings.userSettings.programSettings.grazRoadRestrictionMapObjectGroupId;

                if(mLoader.createGrazRoadBlockPoint(pPoint.getLongitude(), pPoint.getLatitude(), "Object", grazRoadRestrictionMapObjectGroupId).success){
                    showGrazRoadBlockMapObjectCreated();
                }else{
                    showFailedGrazRoadBlockMapObjectCreate();
                }

            }else{
                showFailedGrazRoadBlockMapObjectCreate();
            }
        }catch(Exception e){
            showFailedGrazRoadBlockMapObjectCreate();
        }

    }

    @UiThread
    public void showGrazMapBlockingObjectCreateInfo() {
        Toast.makeText(this, R.string.click_on_map, Toast.LENGTH_LONG).show();
    }

    /**
     * Five-second notice shown without an in-animation.
     */
    @UiThread
    public void showGrazRoadBlockMapObjectCreated() {
        Crouton.makeText(this, R.string.graz_road_block_object_created, new Style.Builder()
                .setConfiguration(new Configuration.Builder().setInAnimation(0).setDuration(5000).build())
                .setBackgroundColorValue(0xC033B5E5)
                .setTextColor(android.R.color.black).build())
                .show();
    }

    @UiThread
    public void showFailedGrazRoadBlockMapObjectCreate() {
        Crouton.makeText(this, R.string.graz_road_block_object_created_fail, new Style.Builder()
                .setConfiguration(new Configuration.Builder().setInAnimation(0).setDuration(5000).build())
                .setBackgroundColorValue(Color.RED)
                .setTextColor(android.R.color.black).build())
                .show();
    }

    /**
     * The progress started here is released by ObjectNewAddedEvent on success.
     */
    @Background
    public void executeObjectNewBasedFromOther(String pModelObjectId, Integer pClickedObjectGroupId, GeoPoint pPoint, MapObject pMapObject) {
        showProgress();
        try {
            mLoader.createObjNewBasedFromOther(pModelObjectId, pClickedObjectGroupId, pPoint, pMapObject);
        } catch (Exception e) {
            // No ObjectNewAddedEvent comes to hide the progress.
            hideProgress();
            showError(e.getMessage());
        }


    }


    /**
     * A successful save is confirmed by ObjectLocationChangedEvent, which releases the progress.
     */
    @Background
    public void setObjectNewLocation(String pNewObjectId, GeoPoint pPoint) {
        showProgress();
        try {
            // No ObjectLocationChangedEvent comes to hide the progress when the server refuses.
            if (!mLoader.saveObjNewCoordinates(pNewObjectId, pPoint)) {
                hideProgress();
                showError(getString(R.string.object_not_moved));
            }
        } catch (Exception e) {
            hideProgress();
            showError(e.getMessage());
        }

    }

    private MapObject mWaitObject;

    /**
     * Each armed mode is consumed by one tap; move, duplicate and road block are checked in turn,
     * so one tap serves every mode that is armed.
     */
    public void onEventMainThread(MapTappedEvent pEvent) {
        if (mWaitObject != null) {
            GeoPoint p = pEvent.getPoint();
            setObjectNewLocation(mWaitObject.id, p);
            // Kept for ObjectLocationChangedEvent, which applies the saved location to it.
            mLastEditObject = mWaitObject;
            mWaitObject = null;
        }
        if (mWaitObjectDuplicate != null) {
            GeoPoint p = pEvent.getPoint();
            createObjectNewBasedFromOther(mWaitObjectDuplicate.id, mWaitObjectDuplicate.groupID, p, mWaitObjectDuplicate);
            mWaitObjectDuplicate = null;
        }
        if(waitForBlockChoose){
            waitForBlockChoose = false;
            createGrazRoadBlockMapObject(pEvent.getPoint());
        }
    }


    /**
     * Releases the creation progress, adds the new object in the old structure and redraws the
     * whole set.
     */
    public void onEventMainThread(ObjectNewAddedEvent pEvent) {
        hideProgress();

        final Set<MapObject> objects = MapObjectManager.get(this).getObjects();
        objects.add(pEvent.mObj.convertToOldStruct(pEvent.g));

        MapObjectManager.get(this).clearObjects();


        MapObjectManager.get(this).drawObjects(objects);


    }

    /**
     * Applies the new location to the last edited object, replaces the object with the same id in
     * the drawn set and redraws it all.
     */
    public void onEventMainThread(ObjectLocationChangedEvent pEvent) {
        hideProgress();
        Toast.makeText(this, R.string.object_saved, Toast.LENGTH_SHORT).show();
        mLastEditObject.setPoint(pEvent.mLocation);

        final Set<MapObject> objects = MapObjectManager.get(this).getObjects();
        MapObject found = null;
        for (MapObject mo : objects) {
            if (mo.id.equals(mLastEditObject.id)) {
                found = mo;
                break;
            }
        }
        if (found != null) {
            objects.remove(found);
        }
        objects.add(mLastEditObject);

        MapObjectManager.get(this).clearObjects();
        MapObjectManager.get(this).drawObjects(objects);


    }

    /**
     * Shows the objects in an expanded, grouped list where statuses can be changed; OK saves only
     * objects whose status differs from their "Status" field.
     */
    private void buildExpandableList(final Multimap<ObjectGroup, MapObject> pData) {
        final ExpandableGroupListAdapter adapter = new ExpandableGroupListAdapter(pData,
                MapTab.this, getSupportFragmentManager());
        ExpandableListView list = createExpandableListView(adapter);
        AlertDialog dialog = new AlertDialog.Builder(MapTab.this)
                .setView(list)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<MapObject, String> statuses = adapter.getStatuses();
                        List<MapObject> updateObjs = Lists.newArrayList();
                        for (MapObject obj : pData.values()) {
                            if (statuses.containsKey(obj)) {
                                String status = statuses.get(obj);
                                if (!status.equals(obj.extraFields.get("Status"))) {
                                    obj.extraFields.put("Status", statuses.get(obj));
                                    updateObjs.add(obj);
                                }
                            }
                        }
                        // The map is redrawn before saving so changes show at once.
                        MapObjectManager.get(MapTab.this).invalidate();

                        // Saves off the UI thread, then onPostExecute posts MapObjectsUpdatedEvent
                        // with the saved objects from the UI thread.
                        new AsyncTask<MapObject, Void, Void>() {
                            private MapObject[] pObjects;

                            @Override
                            protected Void doInBackground(MapObject... pParams) {
                                pObjects = pParams;
                                mMapObjectUtils.save(pParams);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                EventBus.getDefault().post(new MapObjectsUpdatedEvent(Arrays.asList(pObjects)));
                            }
                        }.execute(updateObjs.toArray(new MapObject[updateObjs.size()]));

                    }
                }).setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }


    @Bean
    MapObjectDataSource mMapObjectUtils;

    /**
     * Builds the list without group indicators and with every group expanded.
     */
    private ExpandableListView createExpandableListView(ExpandableGroupListAdapter adapter)  {
        ExpandableListView list = new ExpandableListView(MapTab.this);
        list.setGroupIndicator(null);
        list.setAdapter(adapter);
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            list.expandGroup(i);
        }
        return list;
    }


    /**
     * Registers for both broadcast actions once, since the null check blocks a second receiver,
     * and registers this activity on EventBus.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (LOAD_POST_SERVICE_TASKS_ACTION.equals(action)) {
                        onMarkObjectClick();
                    } else if (SHOW_TILE_SOURCES.equals(action)) {
                        showTileSourceSelect();
                    }
                }

            };
            IntentFilter intentFilter = new IntentFilter(LOAD_POST_SERVICE_TASKS_ACTION);
            intentFilter.addAction(SHOW_TILE_SOURCES);
            registerReceiver(mReceiver, intentFilter);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Lists the map's tile sources; picking one sets it on the map.
     */
    protected void showTileSourceSelect() {
        if (!isFinishing()) {
            final TileSourceSelectAdapter adapter = new TileSourceSelectAdapter(this, mMapManager);
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_tile_source)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mMapManager.setTileSource(adapter.getItem(which));
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * Undoes registerReceiver, including the EventBus registration.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * The single-object action menu that is open, or null.
     */
    private AlertDialog dialog;

    /**
     * Null or empty messages are not shown.
     */
    @UiThread
    void showError(final String error) {
        if (!isFinishing()) {
            if (!Strings.isNullOrEmpty(error)) {
                mDialog = new WeakReference<>(DialogUtils.showErrorDialog(this, error));
            }
        }
    }

    /**
     * Centres only when the caller allows it and the zoom preference is on.
     */
    void zoomToObjects(Set<MapObject> objects, boolean zoomBlocked) {
        if (zoomBlocked && mPrefs.use_zoom().get()) {
            centerMap(objects);
        }
    }

    /**
     * Sets the follow deadline to now plus followUserTimeout seconds; e.g. 30 gives now + 30000
     * ms. A timeout of 0 or the preference off clears it, and without settings the deadline stays
     * unchanged.
     */
    private void setFollowUserTime() {
        if (mCurrentUserSettings != null) {
            long timeout = mCurrentUserSettings.userSettings.programSettings.followUserTimeout;
            if (timeout > 0 && mPrefs.use_follow_timeout().get()) {
                mPressMyLocationTime = System.currentTimeMillis() + timeout * 1000;
            } else {
                mPressMyLocationTime = 0;
            }
        }
    }

    /**
     * isKlasDeil uses zoomNotTooCloseTo; an empty collection leaves the map unchanged.
     */
    private void centerMap(Collection<MapObject> objects) {
        if (mUserManager.isKlasDeil()) {
            if (!objects.isEmpty()) {
                mMapManager.zoomNotTooCloseTo(MapObject.getRegion(objects));
            }
        } else {
            if (!objects.isEmpty()) {
                mMapManager.zoomTo(MapObject.getRegion(objects));
            }
        }
    }

    /**
     * true shows the play image, false the pause image.
     */
    void setTrackingButton(boolean start) {
        if (start) {
            Utils.setBackground(startTrackingButton, button_play);
        } else {
            Utils.setBackground(startTrackingButton, button_pause);
        }
    }

    /**
     * Switches the traffic button image with the traffic layer state.
     */
    private final TrafficMapManager.TrafficStateListener mTrafficStateListener = new TrafficMapManager.TrafficStateListener() {
        @Override
        public void stateChange(boolean enabled) {
            if (enabled) {
                Utils.setBackground(trafficButton, trafficActive);
            } else {
                Utils.setBackground(trafficButton, traffic);
            }
        }
    };
    @DrawableRes(R.drawable.auto)
    Drawable traffic;
    @DrawableRes(R.drawable.auto_)
    Drawable trafficActive;

    /**
     * When following stops, the follow timeout restarts so follow mode can come back by itself.
     */
    private final MyLocationOverlay.FollowLocationListener mFollowLocationListener = new MyLocationOverlay.FollowLocationListener() {
        @Override
        public void followChanged(boolean follow) {
            if (follow) {
                Utils.setBackground(myLocationButton, compass_pressed);
            } else {
                setFollowUserTime();
                Utils.setBackground(myLocationButton, compass);
            }
        }
    };

    /**
     * RESULT_FIRST_USER carries the selected search result, which is drawn and stored as recent.
     */
    @OnActivityResult(ARC_SEARCH)
    void onArcSearch(int resultCode, Intent data) {
        Log.v(TAG, "ON ACTIVITY RESULT");
        if (resultCode == RESULT_FIRST_USER) {
            SearchResultData selected = (SearchResultData) data
                    .getSerializableExtra("DATA_SELECTED_ITEM");
            setSearchResultItemFormat(selected);
        }
    }

    /**
     * Adds the object left in ObjectCache under "KEY_EDIT_OBJECT".
     */
    @OnActivityResult(OBJECT_CREATED)
    void onObjectCreated(int resultCode) {
        if (resultCode == RESULT_OK) {
            MapObject obj = (MapObject) ObjectCache.getInstance().getObject("KEY_EDIT_OBJECT");
            if (obj != null) {
                MapObjectManager.get(this).addObject(obj);
            }
        }
    }

    /**
     * Whether other users are shown; drives the show/hide label.
     */
    private boolean mTrackingRoutesVisible = false;

    /**
     * The refresh button shows only while others are shown and showOthersRefreshBtn is 1.
     */
    private final OtherManager.StateChangedListener mStateChangedListener = new OtherManager.StateChangedListener() {
        @Override
        public void othersVisible(boolean visible) {
            mTrackingRoutesVisible = visible;
            updateShowUserRouteButtonLabel();
            if (!visible) {
                refreshButton.setVisibility(View.INVISIBLE);
            } else {
                if (userSettings != null
                        && userSettings.userSettings.buttonSettings.showOthersRefreshBtn == 1)
                    refreshButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sticky Location updates refill the info panel only while it is visible.
     */
    public void onEventMainThread(Location location) {
        if (infoText.getVisibility() == View.VISIBLE) {
            Integer satellitesNo = 0;
            if (location.getExtras() != null) {
                // Satellite count from the location extras, 0 when there are none.
                satellitesNo = location.getExtras().getInt("satellites");
            }

            DateTime dateTime = DateTime.forInstant(location.getTime(), TimeZone.getDefault());
            String formattedDate = dateTime.format(DATE_TIME_FORMAT);
            SpannableStringBuilder str = new SpannableStringBuilder();

            str.append(mUsernameString).append(": ");
            SpanUtils.bold(str, mUsername).append("\n").append(mEmailString).append(": ");
            SpanUtils.bold(str, mUserEmail).append("\n");
            str.append(mProviderString).append(" ");
            SpanUtils.bold(str, location.getProvider()).append("\n").append(mLatString).append(" ");
            SpanUtils.bold(str, DECIMAL_FORMAT.format(location.getLatitude())).append("\n").append(mLonString).append(" ");
            SpanUtils.bold(str, DECIMAL_FORMAT.format(location.getLongitude())).append("\n").append(mAccString).append(" ");
            SpanUtils.bold(str, String.valueOf(location.getAccuracy())).append("\n").append(mSpeedString).append(" ");
            // getSpeed() is in metres per second; km/h is shown. For example, 3.5 gives 12.6.
            SpanUtils.bold(str, String.valueOf(location.getSpeed() * 3.6)).append("\n").append(mBearingString).append(" ");
            SpanUtils.bold(str, String.valueOf(location.getBearing())).append("\n").append(mSatellitesString).append(" ");
            SpanUtils.bold(str, satellitesNo == null ? "0" : satellitesNo.toString()).append("\n").append(mTimeNowString).append(" ");
            SpanUtils.bold(str, formattedDate);
            infoText.setText(str);
        }
    }

    public void onEventMainThread(ShowTaskWithRouteSelectorEvent event) {
        boolean followUser = mMapManager.isFollow();
        // zoomBlocked is false only when the zoom is not forced and the map follows the user; e.g.
        // following without force passes false, whatever the preference. Otherwise the zoom
        // preference decides.
        boolean zoomBlocked = !event.isForceZoom() && followUser ? false : true;

        showTask(event.getTaskId(), zoomBlocked && mPrefs.use_zoom().get());
    }

    /**
     * For a Latraps current task, sets its parent as the route root and moves to the next task.
     * Errors, including a null current task, are ignored.
     */
    public void onEventMainThread(LatrapsAddedNewChildEvent event) {
        Task currentTask = mTaskRouteManager.getCurrentTask();
        try {
            if (TaskType.isLatraps(currentTask.getTypeId())) {
                Task child = mTaskDataSource.getById(currentTask.localParentId);

                mTaskRouteManager.setTask(child);
                onRouteNextClick(mPrefs.use_zoom().get());

                hideProgress();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds the saved object, redraws and shows a notice; a null object only shows the notice.
     */
    public void onEventMainThread(ShowObjectSavedEvent event) {
        if (event.o != null) {
            Set<MapObject> objects = MapObjectManager.get(this).getObjects();
            objects.add(event.o.convertToOldStruct(event.objectGroup));

            MapObjectManager.get(this).clearObjects();
            MapObjectManager.get(this).drawObjects(objects);
        }

        showObjSavedInfo();
    }

    /**
     * Removes the object whose id matches the event id's string form, redraws and shows a notice.
     */
    public void onEventMainThread(ShowObjectDeletedEvent event) {
        Set<MapObject> objects = MapObjectManager.get(this).getObjects();
        MapObject found = null;
        for (MapObject mo : objects) {
            if (mo.id.equals(event.id.toString())) {
                found = mo;
                break;
            }

        }
        if (found != null) {
            objects.remove(found);
        }

        MapObjectManager.get(this).clearObjects();
        MapObjectManager.get(this).drawObjects(objects);

        showObjDeletedInfo();
    }

    Crouton mObjDelCrouton;

    /**
     * Tapping the notice hides it, or cancels all notices once its reference is gone.
     */
    @UiThread
    public void showObjDeletedInfo() {
        mObjDelCrouton = Crouton.makeText(this, R.string.object_delete_descr, Style.INFO)
                .setConfiguration(CROUTON_CONFIG)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mObjDelCrouton != null) {
                            Crouton.hide(mObjDelCrouton);
                            mObjDelCrouton = null;
                        } else {
                            Crouton.cancelAllCroutons();
                        }
                    }
                });
        mObjDelCrouton.show();
    }

    Crouton mSynchronizationCrouton;

    /**
     * Same tap behaviour as the deleted notice.
     */
    @UiThread
    public void showObjSavedInfo() {
        mSynchronizationCrouton = Crouton.makeText(this, R.string.object_create_descr, Style.INFO)
                .setConfiguration(CROUTON_CONFIG)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSynchronizationCrouton != null) {
                            Crouton.hide(mSynchronizationCrouton);
                            mSynchronizationCrouton = null;
                        } else {
                            Crouton.cancelAllCroutons();
                        }
                    }
                });
        mSynchronizationCrouton.show();
    }

    /**
     * Three-second duration for the object notices.
     */
    private static final Configuration CROUTON_CONFIG = new Configuration.Builder()
            .setDuration(3000).build();

    /**
     * Passes the hidden flag as "show", so a hidden group slides in and a shown one slides out,
     * then flips the flag; e.g. hidden true shows the group and stores false.
     */
    @Click(R.id.show_hide_button)
    void onShowHideClick(View v) {
        setFollowUserTime();
        showRightButtons(MapParams.bottomRightButtonsHidden);
        ((ImageButton) v).setImageDrawable(getResources().getDrawable(MapParams.bottomRightButtonsHidden ? R.drawable.map_arrow_up : R.drawable.map_arrow_down));
        MapParams.bottomRightButtonsHidden = !MapParams.bottomRightButtonsHidden;
        bottomRightButtons.setVisibility(View.VISIBLE);
    }

    @Click(R.id.show_hide_left_button)
    void onShowHideLeftClick(View v) {
        setFollowUserTime();
        // Same toggle for the left-hand group.
        showLeftButton(MapParams.bottomLeftButtonsHidden);
        ((ImageButton) v).setImageDrawable(getResources().getDrawable(MapParams.bottomLeftButtonsHidden ? R.drawable.map_arrow_up : R.drawable.map_arrow_down));
        MapParams.bottomLeftButtonsHidden = !MapParams.bottomLeftButtonsHidden;
        bottomLeftButtons.setVisibility(View.VISIBLE);
    }

    /**
     * fillAfter keeps the moved position, but a view animation does not move the touch area, so
     * the buttons are made unclickable when hidden to stop taps at their old place.
     */
    private void showRightButtons(final boolean pShow) {
        Animation animation = AnimationUtils.loadAnimation(this, pShow ? R.anim.anim_translate_show : R.anim.anim_translate_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                myLocationButton.setClickable(pShow);
                inviteButton.setClickable(pShow);
                markObjectButton.setClickable(pShow);
                startTrackingButton.setClickable(pShow);
            }
        });
        animation.setFillAfter(true);
        bottomRightButtons.startAnimation(animation);
    }

    /**
     * Left-hand group: search and zoom buttons.
     */
    private void showLeftButton(final boolean pShow) {
        Animation animation = AnimationUtils.loadAnimation(this, pShow ? R.anim.anim_translate_show : R.anim.anim_translate_hide);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                searchButton.setClickable(pShow);
                zoomInButton.setClickable(pShow);
                zoomOutButton.setClickable(pShow);
            }
        });
        animation.setFillAfter(true);
        bottomLeftButtons.startAnimation(animation);
    }


    @ViewById(R.id.distance_to_target)
    TextView mDistanceToTargetTextView;
    @Bean
    DistanceToTargetCalculator mDistanceToTargetCalculator;
    @Bean
    EventBusProxy mEventBus;


    /**
     * Inflates one circle and gives it the row's own LayoutParams object after setting 12-pixel
     * side margins on it.
     */
    public TextView getRFIDCircle() {
        TextView box = (TextView) getLayoutInflater().inflate(R.layout.rfid_circle, null);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTaskRFIDStatusView.getLayoutParams();
        params.setMargins(12, 0, 12, 0);
        box.setLayoutParams(params);


        return box;
    }

    /**
     * Opens search; the result returns to onArcSearch.
     */
    @Click(R.id.searchButton)
    public void onSearchButtonClick() {
        Intent intent = new Intent(this, SearchTabActivity.class);
        startActivityForResult(intent, ARC_SEARCH);
    }

    private void searchGoogleAddress(String item) {
        new GetLocationTask(this).execute(item);
    }

    /**
     * Draws the result and stores it as a recent bookmark.
     */
    private void setSearchResultItemFormat(SearchResultData item) {
        mMapManager.getSearchManager().drawResult(item, mMapManager);
        mBookmarkDbHelper.createRecent(item);
    }

    /**
     * A blank weight hides the view; otherwise the text from offset 12 to the end, after the fixed
     * label, is shown 1.5 times larger.
     */
    @UiThread
    void setLastRFIDWeightTextView(String weight) {
        if (weight.trim().equals("")) {
            mLastRFIDWeightTextView.setVisibility(View.GONE);
            return;
        }
        String text = "Kont. svars: " + weight + " kg";
        SpannableString spanTxt = new SpannableString(text);
        spanTxt.setSpan(new RelativeSizeSpan(1.5f), 12, text.length(), 0);
        mLastRFIDWeightTextView.setText(spanTxt);
        mLastRFIDWeightTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The text from offset 9 to the end, after the fixed label, is shown 1.5 times larger.
     */
    @UiThread
    void setLastBeaconDistanceTextView(String distance) {
        String text = "Att\u0101lums: " + distance;
        SpannableString spanTxt = new SpannableString(text);
        spanTxt.setSpan(new RelativeSizeSpan(1.5f), 9, text.length(), 0);
        mLastBeaconDistance.setText(spanTxt);
        mLastBeaconDistance.setVisibility(View.VISIBLE);
    }

    /**
     * The distance is divided by 1000 and printed with three decimals and the km string; e.g. 2500
     * gives "2.500". With the preference off the view is cleared and hidden.
     */
    @UiThread
    void setDistanceToTargetTextView(Double distance) {
        if (mPrefs.show_distance_to_target().get()) {
            mDistanceToTargetTextView.setText(String.format(Locale.getDefault(), "%1$.3f " + mKmString,
                    distance / 1000.0));
            mDistanceToTargetTextView.setVisibility(View.VISIBLE);
        } else {
            mDistanceToTargetTextView.setText("");
            mDistanceToTargetTextView.setVisibility(View.GONE);
        }
    }

    @Bean
    VersionUtils mVersionUtils;
    @Bean
    NearObjectNotifier mNearObjectNotifier;
    @Bean
    MissingRFIDWeightNotifier mMissingRFIDWeightNotifier;
    @Bean
    PreferenceUtils mPrefsUtil;
    @Bean
    VersionUtils mVersUtil;

    @Bean
    AccountManager mAccountManager;

    @Bean
    AccessManager mAccessManager;

    @Bean
    NetworkManager mNetworkManager;
}

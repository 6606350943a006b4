/*
 * Android map activity subclass that binds the layout's views to fields of MapTab, connects each
 * button to a MapTab handler, and moves many MapTab methods onto the right thread. Creation
 * follows a fixed order. onCreate installs this class's view-change notifier. init_ then fills in
 * resources, helper singletons, intent extras and saved state. Finally, setContentView fires
 * onViewChanged, which looks up views, attaches listeners and calls init(). UI-facing methods are
 * posted to the main thread through UiThreadExecutor, some only when called from another thread.
 * Data and click work is pushed to a pool through BackgroundExecutor, and failures there go to the
 * default uncaught-exception handler.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.chunk.TaskTemplater_;
import eu.rallanor.data.ObjectGroupNew;
import eu.rallanor.data.Settings;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.groups.GroupDataSource_;
import eu.rallanor.managers.GroupManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.notifiers.MissingRFIDWeightNotifier_;
import eu.rallanor.notifiers.NearObjectNotifier_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.StatusChangeDialogManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;
import eu.rallanor.task.TaskTemplateGenerator_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.task.manager.TaskRouteManager_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.task.unit.view.TaskUnitQuantityDialog_;
import eu.rallanor.task.view.TaskStatusView;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.DistanceToTargetCalculator_;
import eu.rallanor.utils.EventBusProxy_;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.utils.PreferenceUtils_;
import eu.rallanor.utils.ServiceUtils_;
import eu.rallanor.utils.VersionUtils_;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.osmdroid.util.GeoPoint;

public final class MapTab_
    extends MapTab
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while it is the current notifier. onCreate makes it
     * current around init_, so this activity's own onViewChanged is registered here and fires on
     * each setContentView call below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra key for the id of the task to show. IntentBuilder_.showTask writes it and
     * injectExtras_ reads it back as a Long.
     */
    public final static String SHOW_TASK_EXTRA = "show_task";
    /**
     * Extra key read from a result Intent in onActivityResult. When the result carries no such
     * entry, getLong yields 0.
     */
    public final static String TASK_ID_EXTRA = "taskId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate so that resources, singletons, extras, restored state
        // and the no-title window feature are already set when the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the displaced notifier back keeps registrations made by other components from
        // landing on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers notifyViewChanged and so onViewChanged. Every view
        // field is therefore still null during super.onCreate above.
        setContentView(R.layout.map_tab);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged find views through the HasViews interface. It returns null for any id
        // that is not in the current layout.
        return findViewById(id);
    }

    /**
     * The order matters: listener registration, then resource lookups, then singletons, then
     * extras, and finally saved state. State restored from a Bundle therefore overrides whatever
     * an earlier step set.
     */
    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just set to
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Strings and drawables are resolved once per activity instance; a recreated activity
        // resolves them again in its own init_.
        Resources resources_ = this.getResources();
        // A new preferences wrapper is built for each activity instance, bound to this context.
        mPrefs = new MapPostPref_(this);
        pressAgainToExit = resources_ .getString(R.string.press_again_to_exit);
        hyperionWifiNeeded = resources_ .getString(R.string.hyperion_wifi_enabled_required);
        mUsernameString = resources_ .getString(R.string.username);
        mEmailString = resources_ .getString(R.string.email);
        mProviderString = resources_ .getString(R.string.provider);
        mLatString = resources_ .getString(R.string.lat);
        mLonString = resources_ .getString(R.string.lon);
        mAccString = resources_ .getString(R.string.acc);
        mSpeedString = resources_ .getString(R.string.speed);
        mBearingString = resources_ .getString(R.string.bearing);
        mSatellitesString = resources_ .getString(R.string.satellites);
        mTimeNowString = resources_ .getString(R.string.time_now);
        mKmString = resources_ .getString(R.string.km);
        // The task menu labels are held as a whole string array, resolved here in one lookup.
        mTaskMenu = resources_ .getStringArray(R.array.task_map_menu);
        // Drawables are loaded once here, so later code can swap button images without fresh
        // resource lookups.
        button_pause = ContextCompat.getDrawable(this, R.drawable.button_pause);
        button_play = ContextCompat.getDrawable(this, R.drawable.button_play);
        button_place = ContextCompat.getDrawable(this, R.drawable.button_place);
        traffic = ContextCompat.getDrawable(this, R.drawable.auto);
        trafficActive = ContextCompat.getDrawable(this, R.drawable.auto_);
        compass = ContextCompat.getDrawable(this, R.drawable.compass);
        compass_pressed = ContextCompat.getDrawable(this, R.drawable.compass_);
        // Each getInstance_ call returns the helper for this context. All are assigned before any
        // view exists, so init() and the click handlers can rely on them.
        mPrefsUtil = PreferenceUtils_ .getInstance_(this);
        mLoader = MapPostDataLoader_ .getInstance_(this);
        mTaskTemplater = TaskTemplater_ .getInstance_(this);
        mUserTimeZone = UserTimeZone_ .getInstance_(this);
        mVersUtil = VersionUtils_ .getInstance_(this);
        mGroupManager = GroupManager_ .getInstance_(this);
        mSettingsManager = UserSettingsManager_ .getInstance_(this);
        mStatusGroupManager = StatusGroupManager_ .getInstance_(this);
        mStatusChangeDialogManager = StatusChangeDialogManager_ .getInstance_(this);
        mTaskRouteManager = TaskRouteManager_ .getInstance_(this);
        mTaskDataSource = TaskDataSource_ .getInstance_(this);
        mTableManager = TableManager_ .getInstance_(this);
        mTaskManager = TaskManager_ .getInstance_(this);
        mServiceUtils = ServiceUtils_ .getInstance_(this);
        mMapObjectUtils = MapObjectDataSource_ .getInstance_(this);
        mAccountManager = AccountManager_ .getInstance_(this);
        mGroupDataSource = GroupDataSource_ .getInstance_(this);
        mNetworkManager = NetworkManager_ .getInstance_(this);
        mUserManager = UserManager_ .getInstance_(this);
        mVersionUtils = VersionUtils_ .getInstance_(this);
        mNearObjectNotifier = NearObjectNotifier_ .getInstance_(this);
        mMissingRFIDWeightNotifier = MissingRFIDWeightNotifier_ .getInstance_(this);
        mDistanceToTargetCalculator = DistanceToTargetCalculator_ .getInstance_(this);
        mTaskNameGenerator = TaskTemplateGenerator_ .getInstance_(this);
        mTaskSync = TaskSync_ .getInstance_(this);
        mEventBus = EventBusProxy_ .getInstance_(this);
        mAccessManager = AccessManager_ .getInstance_(this);
        mTaskUnitQuantityDialog = TaskUnitQuantityDialog_ .getInstance_(this);
        // Reads the show-task extra from the Intent that launched the activity.
        injectExtras_();
        // Runs after injectExtras_. On a fresh start savedInstanceState is null and nothing is
        // changed.
        restoreSavedInstanceState_(savedInstanceState);
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView overload notifies only after the superclass has installed the view,
        // so onViewChanged always sees the new hierarchy. Calling any overload again rebinds every
        // view field, attaches fresh listeners and runs init() again.
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Same notify-after-install step as the layout-id overload, for a view supplied with
        // explicit layout params.
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The fragment overloads let startForResult deliver the result to that fragment rather than to
     * its activity.
     */
    public static MapTab_.IntentBuilder_ intent(Context context) {
        return new MapTab_.IntentBuilder_(context);
    }

    public static MapTab_.IntentBuilder_ intent(Fragment fragment) {
        return new MapTab_.IntentBuilder_(fragment);
    }

    public static MapTab_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MapTab_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called once per setContentView. Views missing from the layout come back as null, and
        // casting null succeeds, so a missing view leaves its field null instead of throwing here.
        showButton = ((Button) hasViews.internalFindViewById(R.id.show));
        refreshButton = ((ImageButton) hasViews.internalFindViewById(R.id.refresh));
        infoButton = ((ImageButton) hasViews.internalFindViewById(R.id.info));
        infoText = ((TextView) hasViews.internalFindViewById(R.id.text));
        transparentPanel = ((LinearLayout) hasViews.internalFindViewById(R.id.info_panel));
        menuButton = ((ImageButton) hasViews.internalFindViewById(R.id.menu));
        trafficButton = ((ImageButton) hasViews.internalFindViewById(R.id.trafficButton));
        searchButton = ((ImageButton) hasViews.internalFindViewById(R.id.searchButton));
        zoomInButton = ((ImageButton) hasViews.internalFindViewById(R.id.zoomInButton));
        zoomOutButton = ((ImageButton) hasViews.internalFindViewById(R.id.zoomOutButton));
        bottomRightButtons = ((LinearLayout) hasViews.internalFindViewById(R.id.right_bottom_buttons));
        bottomLeftButtons = ((LinearLayout) hasViews.internalFindViewById(R.id.left_bottom_buttons));
        showHideRightButton = ((ImageButton) hasViews.internalFindViewById(R.id.show_hide_button));
        showHideLeftButton = ((ImageButton) hasViews.internalFindViewById(R.id.show_hide_left_button));
        replanRouteButton = ((ImageButton) hasViews.internalFindViewById(R.id.replan_route));
        lunchButton = ((ImageButton) hasViews.internalFindViewById(R.id.lunch));
        rppCallButton = ((ImageButton) hasViews.internalFindViewById(R.id.rppCall));
        myLocationButton = ((ImageButton) hasViews.internalFindViewById(R.id.my_location));
        markObjectButton = ((ImageButton) hasViews.internalFindViewById(R.id.mark_object));
        inviteButton = ((ImageButton) hasViews.internalFindViewById(R.id.invite));
        startTrackingButton = ((ImageButton) hasViews.internalFindViewById(R.id.start_tracking));
        topBar = ((LinearLayout) hasViews.internalFindViewById(R.id.top_bar));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progressBar));
        mRouteSelectorView = ((RelativeLayout) hasViews.internalFindViewById(R.id.routeSelectorView));
        // Kept as a plain View without a cast, so any view type with this id is accepted. The same
        // holds for mCompleteButton and mCommentButton.
        mTaskInfoView = hasViews.internalFindViewById(R.id.taskInfoView);
        mTaskInfoItem = ((RelativeLayout) hasViews.internalFindViewById(R.id.taskInfoItem));
        mTaskNameTextView = ((TextView) hasViews.internalFindViewById(R.id.taskName));
        mTaskRFIDStatusView = ((LinearLayout) hasViews.internalFindViewById(R.id.taskRFIDStatusView));
        mTaskStatusView = ((TaskStatusView) hasViews.internalFindViewById(R.id.taskStatusView));
        mCompleteButton = hasViews.internalFindViewById(R.id.mapCompleteButton);
        mProblemButton = ((ImageButton) hasViews.internalFindViewById(R.id.mapProblemButton));
        mMapBlockingPointButton = ((ImageButton) hasViews.internalFindViewById(R.id.mapBlockingPointButton));
        mCommentButton = hasViews.internalFindViewById(R.id.mapCommentButton);
        mDistanceToTargetTextView = ((TextView) hasViews.internalFindViewById(R.id.distance_to_target));
        mLastRFIDWeightTextView = ((TextView) hasViews.internalFindViewById(R.id.last_rfid_weight));
        mLastBeaconDistance = ((TextView) hasViews.internalFindViewById(R.id.last_beacon_distance));
        // The two route arrows are held only in locals, because they are needed here just to
        // attach click listeners.
        View view_routePrev = hasViews.internalFindViewById(R.id.routePrev);
        View view_routeNext = hasViews.internalFindViewById(R.id.routeNext);
        // Each listener is attached only when its view exists in the layout. A layout without one
        // of these ids simply has no handler for it.
        if (mTaskInfoItem!= null) {
            mTaskInfoItem.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onTaskInfoItemClick();
                }

            }
            );
            // Returning true from onLongClick consumes the long press, so Android does not also
            // run the click listener above for the same touch.
            mTaskInfoItem.setOnLongClickListener(new OnLongClickListener() {


                @Override
                public boolean onLongClick(View view) {
                    MapTab_.this.onTaskInfoItemLongClick();
                    return true;
                }

            }
            );
        }
        if (view_routePrev!= null) {
            view_routePrev.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Listeners call through MapTab_, so any threading override below applies. For
                    // example, the body of onRoutePrevClick runs on a background thread even
                    // though the click arrives on the main thread.
                    MapTab_.this.onRoutePrevClick();
                }

            }
            );
        }
        if (view_routeNext!= null) {
            view_routeNext.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Calls the no-argument onRouteNextClick, which is not overridden here. Only
                    // the boolean overload is moved to a background thread in this class.
                    MapTab_.this.onRouteNextClick();
                }

            }
            );
        }
        if (infoButton!= null) {
            infoButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onToggleInfoClick();
                }

            }
            );
        }
        if (refreshButton!= null) {
            refreshButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onRefreshClick();
                }

            }
            );
        }
        if (showButton!= null) {
            showButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onShowOthersClick();
                }

            }
            );
        }
        if (lunchButton!= null) {
            lunchButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onLunchClick();
                }

            }
            );
        }
        if (rppCallButton!= null) {
            rppCallButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onRppButtonClick();
                }

            }
            );
        }
        if (replanRouteButton!= null) {
            replanRouteButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onReplanRouteClick();
                }

            }
            );
        }
        if (startTrackingButton!= null) {
            startTrackingButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onToggleTrackingClick();
                }

            }
            );
        }
        if (inviteButton!= null) {
            inviteButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onInviteClick();
                }

            }
            );
        }
        if (myLocationButton!= null) {
            myLocationButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onFollowUserClick();
                }

            }
            );
        }
        if (markObjectButton!= null) {
            markObjectButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // A click arrives on the main thread, and the onMarkObjectClick override runs
                    // inline there, so this handler runs synchronously inside the click.
                    MapTab_.this.onMarkObjectClick();
                }

            }
            );
        }
        if (trafficButton!= null) {
            trafficButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onToggleTraficClick();
                }

            }
            );
        }
        if (mCompleteButton!= null) {
            mCompleteButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onCompleteButtonClick();
                }

            }
            );
        }
        if (mMapBlockingPointButton!= null) {
            mMapBlockingPointButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onGrazMapBlockingClick();
                }

            }
            );
        }
        if (mProblemButton!= null) {
            mProblemButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onProblemButtonClick();
                }

            }
            );
        }
        if (mCommentButton!= null) {
            mCommentButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onCommentButtonClick();
                }

            }
            );
        }
        if (showHideRightButton!= null) {
            showHideRightButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    // The clicked view is passed on, so the handler can act on the exact button
                    // that was pressed. The left-side handler below works the same way.
                    MapTab_.this.onShowHideClick(view);
                }

            }
            );
        }
        if (showHideLeftButton!= null) {
            showHideLeftButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onShowHideLeftClick(view);
                }

            }
            );
        }
        if (searchButton!= null) {
            searchButton.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MapTab_.this.onSearchButtonClick();
                }

            }
            );
        }
        // init() runs only after every view field above is assigned and every listener attached,
        // so it sees the full set of bound views for this layout.
        init();
    }

    private void injectExtras_() {
        // getExtras returns null when the Intent carries no extras. In that case, and when the key
        // is absent, showTask keeps the value it already had.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_ .containsKey(SHOW_TASK_EXTRA)) {
                // The value is read as a Serializable and cast to Long. A Long stored by
                // IntentBuilder_.showTask comes back unchanged, and a stored null stays null.
                showTask = ((Long) extras_ .getSerializable(SHOW_TASK_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reading extras again after the Intent is replaced keeps showTask in step with the newest
        // Intent. A new Intent without the key leaves the old value in place.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Four fields survive recreation: the two recalc maps, the last my-location press time and
        // the info-panel visibility. restoreSavedInstanceState_ reads them back under the same
        // keys.
        outState.putSerializable("mRecalcTasks", mRecalcTasks);
        outState.putSerializable("mRecalcTasksBeforeDisplay", mRecalcTasksBeforeDisplay);
        outState.putLong("mPressMyLocationTime", mPressMyLocationTime);
        outState.putBoolean("mInfoVisible", mInfoVisible);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a first launch, when there is no earlier state to restore.
        if (savedInstanceState == null) {
            return ;
        }
        // The maps come back as raw HashMap values, and a missing key gives null. getLong and
        // getBoolean below fall back to 0 and false instead.
        mRecalcTasks = ((HashMap) savedInstanceState.getSerializable("mRecalcTasks"));
        mRecalcTasksBeforeDisplay = ((HashMap) savedInstanceState.getSerializable("mRecalcTasksBeforeDisplay"));
        mPressMyLocationTime = savedInstanceState.getLong("mPressMyLocationTime");
        mInfoVisible = savedInstanceState.getBoolean("mInfoVisible");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here get only the superclass handling above.
        switch (requestCode) {
            case 2:
                onArcSearch(resultCode, data);
                break;
            case 100:
                onObjectCreated(resultCode);
                break;
            case 11111:
                // Falls back to an empty Bundle, so a result with no Intent or no extras still
                // reaches onStatusChanged. For example, data == null leads to
                // onStatusChanged(resultCode, 0), because getLong defaults to 0.
                Bundle extras = ((data!= null)&&(data.getExtras()!= null))?data.getExtras():new Bundle();
                onStatusChanged(resultCode, extras.getLong(TASK_ID_EXTRA));
                break;
        }
    }

    @Override
    void updateSettings(final Settings pSettings) {
        // runTask always posts, even when the caller is already on the main thread. The superclass
        // body therefore runs on a later turn of the main loop, and this method returns first. A
        // delay of 0 means as soon as the main thread reaches it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.updateSettings(pSettings);
            }

        }
        , 0L);
    }

    @Override
    void showProgress() {
        // Progress display is posted the same way, so background tasks can call it; a caller on
        // the main thread sees the bar appear only after its current work returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showProgress();
            }

        }
        , 0L);
    }

    @Override
    void showProgress(final String pMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showProgress(pMessage);
            }

        }
        , 0L);
    }

    @Override
    void hideProgress(final boolean pIsLast) {
        // The pIsLast flag is captured as a final copy and handed unchanged to the superclass when
        // the posted task runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.hideProgress(pIsLast);
            }

        }
        , 0L);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.hideProgress();
            }

        }
        , 0L);
    }

    /**
     * Posted like the progress methods, so the notice can be raised from a background task.
     */
    @Override
    void showHyperionWifiNeeded() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showHyperionWifiNeeded();
            }

        }
        , 0L);
    }

    @Override
    void doShowLatraps(final Task pTask) {
        // Uses a 500 ms delay. The superclass body runs half a second after the call, later than
        // the other posted UI work in this class, which all uses 0.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.doShowLatraps(pTask);
            }

        }
        , 500L);
    }

    @Override
    void showTask(final Long pTaskId, final boolean pZoom) {
        // Always posted. A main-thread caller that then calls an inline method such as showRoutes
        // sees that call take effect before this one.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showTask(pTaskId, pZoom);
            }

        }
        , 0L);
    }

    @Override
    void handleTaskInfoTelephoneClick(final Task pTask, final String pNumber) {
        // Both the task and the number are captured and reach the superclass only when the posted
        // task runs on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.handleTaskInfoTelephoneClick(pTask, pNumber);
            }

        }
        , 0L);
    }

    @Override
    void updateTaskRFIDRow(final Task pTask) {
        // Posted so background code can refresh the RFID row without touching views off the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.updateTaskRFIDRow(pTask);
            }

        }
        , 0L);
    }

    @Override
    void bindTask(final Task pTask) {
        // Runs inline when already on the main thread, so the caller sees the effect before this
        // returns. From any other thread the call is posted and this method returns at once.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.bindTask(pTask);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.bindTask(pTask);
                }

            }
            , 0L);
        }
    }

    @Override
    void showRouteView(final boolean pSmall, final boolean pCanReplanRoute) {
        // Same inline-or-post rule as bindTask, applied to the route view and its two flags.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showRouteView(pSmall, pCanReplanRoute);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.showRouteView(pSmall, pCanReplanRoute);
                }

            }
            , 0L);
        }
    }

    @Override
    void hideRouteSelector() {
        // Hides the selector inline on the main thread, or posts the hide when called from
        // elsewhere.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideRouteSelector();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.hideRouteSelector();
                }

            }
            , 0L);
        }
    }

    @Override
    void hideLunchButton() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.hideLunchButton();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.hideLunchButton();
                }

            }
            , 0L);
        }
    }

    @Override
    void showTargetAndRoutes(final List<TaskObject> pTargets, final List<TaskObject> pRoutes) {
        // Always posts, unlike showRoutes and showTargets, which run inline on the main thread. A
        // main-thread caller that calls this and then showRoutes gets showRoutes applied first.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showTargetAndRoutes(pTargets, pRoutes);
            }

        }
        , 0L);
    }

    @Override
    void route(final List<TaskObject> pObjects) {
        // The list reference is captured as is and passed to the superclass when the posted task
        // runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.route(pObjects);
            }

        }
        , 0L);
    }

    @Override
    void showRoutes(final List<TaskObject> pRoutes) {
        // Inline on the main thread, posted from any other thread. This lets background tasks hand
        // route lists straight to the map.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showRoutes(pRoutes);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.showRoutes(pRoutes);
                }

            }
            , 0L);
        }
    }

    @Override
    void showTargets(final List<TaskObject> pTargets) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTargets(pTargets);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.showTargets(pTargets);
                }

            }
            , 0L);
        }
    }

    @Override
    void drawObjects(final List<TaskObject> pTargets, final List<TaskObject> pLatraps, final List<TaskObject> pFuelings, final boolean pZoom) {
        // Inline-or-post rule with four captured arguments. From a pool thread, the lists are used
        // when the main thread runs the task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.drawObjects(pTargets, pLatraps, pFuelings, pZoom);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.drawObjects(pTargets, pLatraps, pFuelings, pZoom);
                }

            }
            , 0L);
        }
    }

    @Override
    void setFollowUser(final boolean pIsAnimateToCenter) {
        // Always posts, so a caller on the main thread cannot rely on follow mode having changed
        // when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.setFollowUser(pIsAnimateToCenter);
            }

        }
        , 0L);
    }

    @Override
    public void openScreenBlockingDialog() {
        // Public dialog entry points in this group run inline on the main thread and are posted
        // from other threads, so they can be triggered from background work.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openScreenBlockingDialog();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.openScreenBlockingDialog();
                }

            }
            , 0L);
        }
    }

    @Override
    public void confirmVehicleBrokenCall() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmVehicleBrokenCall();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.confirmVehicleBrokenCall();
                }

            }
            , 0L);
        }
    }

    @Override
    public void confirmTaskRecalcCall(final String pLastMessage) {
        // The message string is captured and handed unchanged to the superclass, either inline or
        // in the posted task.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.confirmTaskRecalcCall(pLastMessage);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.confirmTaskRecalcCall(pLastMessage);
                }

            }
            , 0L);
        }
    }

    @Override
    public void taskRecalcFinishMessage(final Boolean pTaskAfterCalculation) {
        // A Boolean object, not a primitive, is passed through, so a null flag reaches the
        // superclass as null.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.taskRecalcFinishMessage(pTaskAfterCalculation);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.taskRecalcFinishMessage(pTaskAfterCalculation);
                }

            }
            , 0L);
        }
    }

    @Override
    public void taskReorderStartedMessage() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.taskReorderStartedMessage();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.taskReorderStartedMessage();
                }

            }
            , 0L);
        }
    }

    @Override
    public void taskReorderedFinishedMessage() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.taskReorderedFinishedMessage();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.taskReorderedFinishedMessage();
                }

            }
            , 0L);
        }
    }

    @Override
    void onMarkObjectClick() {
        // Inline-or-post rule. Because clicks already arrive on the main thread, the posted branch
        // is taken only when other code calls this from a background thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.onMarkObjectClick();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MapTab_.super.onMarkObjectClick();
                }

            }
            , 0L);
        }
    }

    @Override
    public void showGrazMapBlockingObjectCreateInfo() {
        // The result and info notices below always post, so they can be called from the background
        // object-creation methods further down.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showGrazMapBlockingObjectCreateInfo();
            }

        }
        , 0L);
    }

    @Override
    public void showGrazRoadBlockMapObjectCreated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showGrazRoadBlockMapObjectCreated();
            }

        }
        , 0L);
    }

    @Override
    public void showFailedGrazRoadBlockMapObjectCreate() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showFailedGrazRoadBlockMapObjectCreate();
            }

        }
        , 0L);
    }

    @Override
    public void showObjDeletedInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showObjDeletedInfo();
            }

        }
        , 0L);
    }

    @Override
    public void showObjSavedInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showObjSavedInfo();
            }

        }
        , 0L);
    }

    @Override
    public void showObjectInfoDialog(final MapObject... pObjects) {
        // The varargs array is captured as given and passed to the superclass when the posted task
        // runs.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showObjectInfoDialog(pObjects);
            }

        }
        , 0L);
    }

    @Override
    public void createObjectNewBasedFromOtherDialog(final String pName, final Integer pGroupPictId, final GeoPoint pPnt, final MapObject pMo, final List<ObjectGroupNew> pGroups) {
        // All five arguments are captured for the posted dialog call. The groups list is used when
        // the main thread runs it, not when this returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.createObjectNewBasedFromOtherDialog(pName, pGroupPictId, pPnt, pMo, pGroups);
            }

        }
        , 0L);
    }

    @Override
    void showError(final String pMessage) {
        // Posted, so error display can be requested from pool threads; the message appears after
        // the caller's current main-thread work finishes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.showError(pMessage);
            }

        }
        , 0L);
    }

    @Override
    void setLastRFIDWeightTextView(final String pW) {
        // The text setters always post, so they can be called from the pool threads used by the
        // background methods below.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.setLastRFIDWeightTextView(pW);
            }

        }
        , 0L);
    }

    @Override
    void setLastBeaconDistanceTextView(final String pW) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.setLastBeaconDistanceTextView(pW);
            }

        }
        , 0L);
    }

    @Override
    void setDistanceToTargetTextView(final Double pDistance) {
        // The Double is passed through as given, including null, to the superclass on the main
        // thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MapTab_.super.setDistanceToTargetTextView(pDistance);
            }

        }
        , 0L);
    }

    @Override
    void clearCompletedTask() {
        // BackgroundExecutor.Task takes an id, a delay in ms and a serial. An empty id and an
        // empty serial give no cancellation id and no ordering, so these bodies may run at the
        // same time as one another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.clearCompletedTask();
                } catch (final Throwable e) {
                    // Any Throwable from the body goes to the process-wide default handler, so it
                    // is not lost inside the executor's pool.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void processTaskStatusChange(final long pTaskId) {
        // The status change is handled on a pool thread, so any view work it does has to go
        // through the main-thread wrappers above, since Android allows view changes only on the
        // main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.processTaskStatusChange(pTaskId);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void showTaskWithRouteSelector(final boolean pZoom) {
        // Runs the route-selector work off the main thread. Its view updates reach the screen
        // through the posted or inline wrappers such as showRouteView.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.showTaskWithRouteSelector(pZoom);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void updateTaskInfoRowView() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.updateTaskInfoRowView();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void showTaskObjects(final Task pPrevTask, final Task pTask, final boolean pZoom) {
        // The serial "showTaskObjects" makes calls queue behind each other. A second call starts
        // only after the first finishes, so the objects of successive tasks are never processed at
        // the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "showTaskObjects") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.showTaskObjects(pPrevTask, pTask, pZoom);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void loadTasksObjects(final Set<Long> pTasks) {
        // The set of task ids is captured and loaded on a pool thread with no serial. Two quick
        // calls may therefore overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.loadTasksObjects(pTasks);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void cancelExitAppTimeout() {
        // Uses the id "cancelExitAppTimeout" with a 3500 ms delay, so the superclass body runs 3.5
        // s after the call. While it is still pending, the task can be cancelled by that id
        // through BackgroundExecutor.cancelAll.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("cancelExitAppTimeout", 3500L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.cancelExitAppTimeout();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onRoutePrevClick() {
        // Android delivers clicks on the main thread, but this override moves the body to a pool
        // thread. The click returns at once, and blocking work in the handler does not stall the
        // UI.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onRoutePrevClick();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onRouteNextClick(final boolean pZoom) {
        // Only this boolean overload is moved off the main thread; the flag is captured for the
        // pool task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onRouteNextClick(pZoom);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void startLunch(final Task pCurrent) {
        // The current task is captured and handed to the superclass on a pool thread, with
        // failures sent to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.startLunch(pCurrent);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void unplannedStockVisit(final String pTypeTitle) {
        // Runs the unplanned visit on a pool thread with the given type title.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.unplannedStockVisit(pTypeTitle);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void vehicleBroken() {
        // Runs on a pool thread. Confirmation dialogs such as confirmVehicleBrokenCall can still
        // be shown from there, because they post when off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.vehicleBroken();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onCompleteButtonClick() {
        // Completion runs on a pool thread, so the complete button returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onCompleteButtonClick();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * A road-block object is created at the given point on a background thread. Its outcome is
     * reported through showGrazRoadBlockMapObjectCreated or showFailedGrazRoadBlockMapObjectCreate,
     * which post to the main thread.
     */
    @Override
    public void createGrazRoadBlockMapObject(final GeoPoint pnt) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.createGrazRoadBlockMapObject(pnt);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onGrazMapBlockingClick() {
        // This click handler also moves its body to a pool thread; the creation notices it may
        // trigger are posted back to the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onGrazMapBlockingClick();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onProblemButtonClick() {
        // Problem reporting starts on a pool thread, away from the click.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onProblemButtonClick();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void onCommentButtonClick() {
        // Comment handling starts on a pool thread, away from the click.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.onCommentButtonClick();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void createObjectNewBasedFromOther(final String pName, final Integer pGroupPictId, final GeoPoint pPnt, final MapObject pMo) {
        // Both this and executeObjectNewBasedFromOther are submitted without a serial. Calling one
        // and then the other does not guarantee that the first finishes before the second starts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.createObjectNewBasedFromOther(pName, pGroupPictId, pPnt, pMo);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void executeObjectNewBasedFromOther(final String pName, final Integer pGroupPictId, final GeoPoint pPnt, final MapObject pMo) {
        // Runs on a pool thread with the same four captured arguments as
        // createObjectNewBasedFromOther.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.executeObjectNewBasedFromOther(pName, pGroupPictId, pPnt, pMo);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void setObjectNewLocation(final String pGuid, final GeoPoint pPnt) {
        // The guid and point are captured and applied on a pool thread; the call returns before
        // the location is set.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MapTab_.super.setObjectNewLocation(pGuid, pPnt);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds a launch Intent for this activity, and remembers a source fragment so startForResult
     * can route the result to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MapTab_.IntentBuilder_> {

        /**
         * At most one of the two fragment fields is set, depending on the constructor used; a
         * Context-only builder leaves both null.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MapTab_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must already be
            // attached when the builder is created.
            super(fragment.getActivity(), MapTab_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MapTab_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Checks in order: support fragment, then framework fragment, then Activity context. A
            // plain non-Activity Context cannot receive a result, so the last branch just starts
            // the activity and the request code goes unused.
            if (fragmentSupport_!= null) {
                // This branch does not pass lastOptions, unlike the other three.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context the Intent was built with.
            return new PostActivityStarter(context);
        }

        public MapTab_.IntentBuilder_ showTask(Long showTask) {
            // A Long argument matches extra(String, Serializable) without unboxing, so the value
            // is stored as a Serializable, and injectExtras_ reads it back with getSerializable.
            return super.extra(SHOW_TASK_EXTRA, showTask);
        }

    }

}

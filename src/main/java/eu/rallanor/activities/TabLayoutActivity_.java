/*
 * Wraps TabLayoutActivity so that its fields, managers and launch extras are filled in before its
 * own onCreate runs, and its init() runs once the tab_host layout is in place. onCreate makes this
 * instance's view-change notifier current while init_ registers the activity on it, then restores
 * the old one. Setting the content view later fires that notifier, which calls onViewChanged and
 * so init(). Extras are read again whenever setIntent is called, each time ending in
 * afterExtras(). Four parent methods are re-dispatched, two onto the main thread and two onto
 * background tasks, and the nested IntentBuilder_ writes the same extra keys that injectExtras_
 * reads.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.Settings;
import eu.rallanor.managers.ApplicationStateManager_;
import eu.rallanor.managers.DeviceManager_;
import eu.rallanor.managers.GroupManager_;
import eu.rallanor.managers.MenuManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.user.settings.UserSettingsManager_;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabLayoutActivity_
    extends TabLayoutActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys of the launch extras. injectExtras_ and the IntentBuilder_ setters repeat these strings
     * as literals rather than using the constants, so renaming a key means changing all three
     * places; "showTask" fills taskId and "tasksToShow" fills tasks.
     */
    public final static String USER_TYPE_EXTRA = "user_type";
    public final static String START_TRACKING_EXTRA = "start_tracking";
    public final static String TASK_ID_EXTRA = "showTask";
    public final static String TASKS_EXTRA = "tasksToShow";
    /**
     * Owned by this activity and fired from every setContentView overload; the activity registers
     * itself on it in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the current one and returns the one it displaced, so
        // the registerOnViewChangedListener call at the end of init_ attaches this activity here
        // rather than to whatever notifier was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the parent's onCreate already sees the preferences,
        // strings, managers and extra-backed fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the displaced notifier back so listeners registered after this point do not end up
        // on this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the override below, which fires the notifier and thus init(); the views of
        // tab_host exist by then.
        setContentView(R.layout.tab_host);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller chooses T, and a view of another type fails with
        // ClassCastException only where the result is used.
        return ((T) findViewById(id));
    }

    /**
     * Resources, system services and manager singletons are assigned before injectExtras_, so they
     * are already set when injectExtras_ calls afterExtras().
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        mPrefs = new MapPostPref_(this);
        logged_in = resources_.getString(R.string.logged_in_as);
        noInternet = resources_.getString(R.string.no_internet);
        noGps = resources_.getString(R.string.no_gps);
        noWireless = resources_.getString(R.string.no_wireless);
        mLocationManager = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
        mNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        mNetworkManager = NetworkManager_.getInstance_(this);
        mSettingsManager = UserSettingsManager_.getInstance_(this);
        mGroupManager = GroupManager_.getInstance_(this);
        mMenuManager = MenuManager_.getInstance_(this);
        mAccountManager = AccountManager_.getInstance_(this);
        mApplicationStateManager = ApplicationStateManager_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mDeviceManager = DeviceManager_.getInstance_(this);
        mTrackingSettingsManager = TrackingSettingsManager_.getInstance_(this);
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        injectExtras_();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload fires the notifier, so init() runs again on each call, not
        // just the first.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TabLayoutActivity_.IntentBuilder_ intent(Context context) {
        return new TabLayoutActivity_.IntentBuilder_(context);
    }

    public static TabLayoutActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TabLayoutActivity_.IntentBuilder_(fragment);
    }

    public static TabLayoutActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TabLayoutActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        // getExtras() is null when the intent carries no extras; then all four fields keep their
        // values but afterExtras() still runs.
        Bundle extras = this.getIntent().getExtras();
        if (extras!= null) {
            // Each key is checked first, so a missing key leaves its field as it was; after
            // setIntent with an intent lacking "start_tracking", the old value stays.
            if (extras.containsKey("start_tracking")) {
                start_tracking = extras.getBoolean("start_tracking");
            }
            if (extras.containsKey("user_type")) {
                user_type = extras.getString("user_type");
            }
            if (extras.containsKey("showTask")) {
                // Stored as Serializable, so these casts depend on the sender;
                // IntentBuilder_.taskId and tasks put exactly these types.
                taskId = ((Long) extras.getSerializable("showTask"));
            }
            if (extras.containsKey("tasksToShow")) {
                tasks = ((ArrayList<Long> ) extras.getSerializable("tasksToShow"));
            }
        }
        afterExtras();
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // A new intent re-reads the extras and runs afterExtras() again on the same activity
        // instance.
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Called by the notifier once a content view is set, so init() can look up views.
        init();
    }

    @Override
    void updateSettings(final Settings pSettings) {
        // Posts the parent's updateSettings to the main thread with no delay; this call returns at
        // once and the work runs later, even when already on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super call reaches TabLayoutActivity's method; a plain call would
                // hit this override and post itself again endlessly.
                TabLayoutActivity_.super.updateSettings(pSettings);
            }

        }, 0);
    }

    @Override
    protected void requirePermissions() {
        // Same pattern: the parent's permission request is posted to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TabLayoutActivity_.super.requirePermissions();
            }

        }, 0);
    }

    @Override
    void getTime() {
        // Runs the parent's getTime on a background task with no delay; the caller does not wait
        // for it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TabLayoutActivity_.super.getTime();
                } catch (Throwable e) {
                    // Errors from the parent's work go to the default uncaught handler instead of
                    // staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void tryFindProcessingTask() {
        // Same as getTime, but the task starts after a 100 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {


            @Override
            public void execute() {
                try {
                    TabLayoutActivity_.super.tryFindProcessingTask();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds an intent for this activity from a Context, framework Fragment or support Fragment;
     * the setters add extras and startForResult launches it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TabLayoutActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TabLayoutActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), TabLayoutActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TabLayoutActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The launch path is chosen in this order: support fragment, framework fragment, Activity
         * context, other context. From a support fragment the result goes to that fragment's
         * onActivityResult; from a non-Activity Context the intent is started with startActivity,
         * requestCode is not used and no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can follow up on the started activity through the same
            // context.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra and returns this builder; the cast is needed because
         * extra() is typed on the base builder.
         */
        public TabLayoutActivity_ .IntentBuilder_ start_tracking(boolean start_tracking) {
            return ((TabLayoutActivity_ .IntentBuilder_) super.extra("start_tracking", start_tracking));
        }

        public TabLayoutActivity_ .IntentBuilder_ user_type(String user_type) {
            return ((TabLayoutActivity_ .IntentBuilder_) super.extra("user_type", user_type));
        }

        /**
         * The Long goes in as a Serializable under "showTask", matching the getSerializable read
         * in injectExtras_.
         */
        public TabLayoutActivity_ .IntentBuilder_ taskId(Long taskId) {
            return ((TabLayoutActivity_ .IntentBuilder_) super.extra("showTask", taskId));
        }

        public TabLayoutActivity_ .IntentBuilder_ tasks(ArrayList<Long> tasks) {
            return ((TabLayoutActivity_ .IntentBuilder_) super.extra("tasksToShow", tasks));
        }

    }

}

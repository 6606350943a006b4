/*
 * Concrete activity that puts the annotations of RecepientsActivity into effect. Before the base
 * onCreate it injects the string resources, the notification service and the beans. When a content
 * view is set, it hooks list clicks and calls init. It also reroutes the @Background and @UiThread
 * methods through executors, and its nested builder creates intents to start this activity.
 */
package eu.rallanor.messaging.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import eu.rallanor.R;
import eu.rallanor.json.response.GetJoinedDevicesJsonResponse;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.messaging.adapters.RecepientsListAdapter_;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RecepientsActivity_ extends RecepientsActivity
        implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is installed while init_ registers the view listener, then the
        // previous one is restored. init_ must run before super.onCreate: ListActivity's
        // getListView there sets the content view, which reaches onViewChanged and init(), and
        // init() needs the adapter to be injected already.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier
                .replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "BooleanMethodIsAlwaysInverted", "UnusedDeclaration", "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's expected view type must match the view found.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        ok = resources_.getString(android.R.string.ok);
        error = resources_.getString(R.string.error);
        server = resources_.getString(R.string.server);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        notificationManager = ((NotificationManager)getSystemService("notification"));
        dataLoader = MapPostDataLoader_.getInstance_(this);
        mRecepientsListAdapter = RecepientsListAdapter_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);    }

    /**
     * Simply calls {@code notifyViewChanged} on the {@link OnViewChangedNotifier} with which this
     * {@code Activity_} has been created.
     */
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies, so onViewChanged, and with it init(), runs again
        // every time the content view is replaced.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Simply calls {@code notifyViewChanged} on the {@link OnViewChangedNotifier} with which this
     * {@code Activity_} has been created.
     */
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Simply calls {@code notifyViewChanged} on the {@link OnViewChangedNotifier} with which this
     * {@code Activity_} has been created.
     */
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RecepientsActivity_.IntentBuilder_ intent(Context context) {
        return new RecepientsActivity_.IntentBuilder_(context);
    }

    public static RecepientsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new RecepientsActivity_.IntentBuilder_(fragment);
    }

    public static RecepientsActivity_.IntentBuilder_ intent(
            android.support.v4.app.Fragment supportFragment) {
        return new RecepientsActivity_.IntentBuilder_(supportFragment);
    }

    public void onViewChanged(HasViews hasViews) {
        // If no view has android.R.id.list, clicks are not hooked, but init() still runs.
        AdapterView listView = (AdapterView) hasViews.internalFindViewById(android.R.id.list);
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    RecepientsActivity_.this.onItemClick(i);
                }
            });
        }
        init();
    }

    public static class IntentBuilder_ extends ActivityIntentBuilder<RecepientsActivity_.IntentBuilder_> {

        /**
         * At most one of the two fragment fields is set, depending on which constructor was used.
         */
        private Fragment fragment_;

        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RecepientsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), RecepientsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RecepientsActivity_.class);
            fragmentSupport_ = fragment;
        }

        public PostActivityStarter startForResult(int requestCode) {
            // The order of preference is support fragment, then platform fragment, then an
            // Activity context.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and the activity is started plainly.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

    void fillJoinedDevices(final GetJoinedDevicesJsonResponse response) {
        // The base method is posted to the UI thread with no delay. It is called through super
        // because calling this override again would only post it once more.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                RecepientsActivity_.super.fillJoinedDevices(response);
            }
        }, 0L);
    }

    void getJoinedDevicesAsync() {
        // The base method runs on the background executor. Any Throwable is handed to the default
        // uncaught exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    // super is required here. Calling this.getJoinedDevicesAsync would enqueue the
                    // task again endlessly.
                    RecepientsActivity_.super.getJoinedDevicesAsync();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}

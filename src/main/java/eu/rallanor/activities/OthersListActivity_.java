/*
 * Subclass of OthersListActivity that fills its beans, installs the car_list layout, binds the
 * three button clicks and moves the annotated methods onto their threads. getAllCars runs on a
 * background executor, while showError, doFinish and showCars are posted to the UI thread. Beans
 * are set in init_ before super.onCreate. Click binding and the init call follow from
 * setContentView through the view-changed notifier. The static intent methods return a builder
 * that starts this screen from a context or from either fragment type.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.R;
import eu.rallanor.adapters.OthersListAdapter_;
import eu.rallanor.data.Other;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OthersListActivity_
    extends OthersListActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static OthersListActivity_.IntentBuilder_ intent(Context context) {
        return new OthersListActivity_.IntentBuilder_(context);
    }

    public static OthersListActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OthersListActivity_.IntentBuilder_(supportFragment);
    }

    public static OthersListActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OthersListActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one only for init_ and super.onCreate, then
        // restores the notifier that was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate triggers notifyViewChanged, which runs
        // onViewChanged and therefore the first load through init.
        setContentView(R.layout.car_list);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // The current notifier here is onViewChangedNotifier_, so this activity receives its own
        // view-changed calls.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mAdapter = OthersListAdapter_.getInstance_(this);
        mLoader = MapPostDataLoader_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
    }

    /**
     * Each setContentView variant notifies listeners, so the click bindings and init run again
     * whenever the content view is replaced.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_show_on_map = hasViews.internalFindViewById(R.id.show_on_map);
        View view_show_route = hasViews.internalFindViewById(R.id.show_route);
        View invites = hasViews.internalFindViewById(R.id.invites);
        // A lookup returns null when the layout has no such id, and that button is then left
        // without a listener.
        if (view_show_on_map!= null) {
            view_show_on_map.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    onShowOnMapClick();
                }

            });
        }
        if (view_show_route!= null) {
            view_show_route.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    onShowRouteClick();
                }

            });
        }
        if (invites!= null) {
            invites.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    onInvitesClick();
                }

            });
        }
        // init runs only after the listeners are bound, so the first load starts with the buttons
        // already active.
        init();
    }

    @Override
    void showError(final String pMessage) {
        // Posts the base method to the UI thread, so getAllCars can call it directly from its
        // background thread; the same holds for doFinish and showCars.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OthersListActivity_.super.showError(pMessage);
            }

        }, 0L);
    }

    @Override
    void doFinish() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OthersListActivity_.super.doFinish();
            }

        }, 0L);
    }

    @Override
    void showCars(final List<Other> cars) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OthersListActivity_.super.showCars(cars);
            }

        }, 0L);
    }

    @Override
    void getAllCars() {
        // Runs the base getAllCars on the background executor. Any Throwable it throws goes to the
        // thread's default uncaught-exception handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    OthersListActivity_.super.getAllCars();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<OthersListActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OthersListActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // Uses the fragment's host activity as context and keeps the fragment, so
            // startForResult can deliver the result to it.
            super(fragment.getActivity(), OthersListActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OthersListActivity_.class);
            fragment_ = fragment;
        }

        /**
         * Tries a support fragment first, then a platform fragment, then an Activity context. A
         * non-Activity context cannot receive a result, so it only calls startActivity and
         * requestCode goes unused.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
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
            return new PostActivityStarter(context);
        }

    }

}

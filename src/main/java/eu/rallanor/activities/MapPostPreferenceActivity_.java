/*
 * Wraps the preference activity with injection, state saving and threading. In onCreate it swaps
 * in this instance's view notifier, injects the singleton beans and restores the language flag
 * before the base onCreate runs. It then restores the previous notifier. The delayed sync method
 * is moved onto a background executor, and saving state writes the same flag key that restore
 * reads. The nested builder creates intents for this activity from a context, a platform fragment
 * or a support fragment, and starts it for a result from whichever one it was given.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.calendar.CalendarSync_;
import eu.rallanor.managers.MapPostSettingsManager_;
import eu.rallanor.managers.TrackingProfileManager_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.sync.TaskSync_;
import eu.rallanor.user.settings.UserSettingsManager_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapPostPreferenceActivity_
    extends MapPostPreferenceActivity
    implements HasViews
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped only around setup, and the previous one is put back afterwards.
        // Views that change inside this window report to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * The beans must be assigned before super.onCreate, because the base onCreate reads
     * mUserSettingsManager, mSettingsManager and mUserManager right away.
     */
    private void init_(Bundle savedInstanceState) {
        mTrackingProfileManager = TrackingProfileManager_.getInstance_(this);
        mTrackingSettingsManager = TrackingSettingsManager_.getInstance_(this);
        mSettingsManager = MapPostSettingsManager_.getInstance_(this);
        mUserSettingsManager = UserSettingsManager_.getInstance_(this);
        mCalendarSync = CalendarSync_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mTaskSync = TaskSync_.getInstance_(this);
        restoreSavedInstanceState_(savedInstanceState);
    }

    /**
     * All three setContentView overloads tell this activity's notifier once the content is set.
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

    /**
     * Static entry points for building an intent. The fragment overloads also remember the
     * fragment so that startForResult starts the activity from it.
     */
    public static MapPostPreferenceActivity_.IntentBuilder_ intent(Context context) {
        return new MapPostPreferenceActivity_.IntentBuilder_(context);
    }

    public static MapPostPreferenceActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MapPostPreferenceActivity_.IntentBuilder_(fragment);
    }

    public static MapPostPreferenceActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MapPostPreferenceActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key "mLanguageChanged" must match the key read in restoreSavedInstanceState_.
        savedInstanceState.putBoolean("mLanguageChanged", mLanguageChanged);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first launch there is no bundle, so the field keeps its initial false.
        if (savedInstanceState == null) {
            return ;
        }
        mLanguageChanged = savedInstanceState.getBoolean("mLanguageChanged");
    }

    /**
     * The 100 ms delay passed to the task mirrors the annotation on the base method. Any throwable
     * from the sync goes to the thread's default uncaught exception handler instead of being lost
     * in the executor.
     */
    @Override
    void doInBackgroundDelay() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 100, "") {


            @Override
            public void execute() {
                try {
                    MapPostPreferenceActivity_.super.doInBackgroundDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MapPostPreferenceActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MapPostPreferenceActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), MapPostPreferenceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MapPostPreferenceActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The starter is chosen in this order: support fragment, then platform fragment, then an
         * Activity context. A non-Activity context starts the activity without a request code, so
         * no result comes back to it.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}

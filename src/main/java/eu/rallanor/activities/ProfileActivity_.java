/*
 * Subclass of ProfileActivity that carries out its annotations. Before super.onCreate it fills in
 * prefs, string resources and bean singletons; each time a content view is set, it finds the
 * views, hooks the picture click and calls init. The methods marked @Background are overridden to
 * queue the super call on BackgroundExecutor, and the @UiThread ones post it to UiThreadExecutor,
 * so the chains of calls in ProfileActivity hop between threads. IntentBuilder_ starts this
 * activity from a context or from either kind of fragment.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.UserProfileJsonResponse;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.FileLoader_;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProfileActivity_ extends eu.rallanor.activities.ProfileActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Holds the listeners registered during init_, which here is just this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier so that the registration in init_ goes to it, then
        // restores the previous one after super.onCreate so other components are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged and through it init, so init runs at the end of
        // onCreate, after all fields are injected.
        setContentView(R.layout.profile);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a view of another type fails with ClassCastException where the
        // result is assigned.
        return ((T) findViewById(id));
    }

    /**
     * Fills every non-view dependency; these must be set before the content view is set, because
     * init uses mUserManager and dataLoader at once.
     */
    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Fills the prefs field with a new MapPostPref_ built on this activity.
        prefs = new MapPostPref_(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        ok = resources_.getString(android.R.string.ok);
        error = resources_.getString(R.string.error);
        profile = resources_.getString(R.string.profile);
        // Beans come from each class's getInstance_ with this activity as context, not from a new
        // object built here.
        fileLoader = FileLoader_.getInstance_(this);
        dataLoader = MapPostDataLoader_.getInstance_(this);
        mSettingsManager = UserSettingsManager_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
    }

    /**
     * Each setContentView variant notifies after the layout is replaced, so view fields are
     * rebound and init runs again on every layout change.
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
     * The intent factories pick the IntentBuilder_ constructor that matches the caller, which
     * later decides how a result is routed in startForResult.
     */
    public static ProfileActivity_.IntentBuilder_ intent(Context context) {
        return new ProfileActivity_.IntentBuilder_(context);
    }

    public static ProfileActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ProfileActivity_.IntentBuilder_(fragment);
    }

    public static ProfileActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ProfileActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the id is missing from the current layout; only the picture
        // click checks for that before use.
        mName = ((TextView) hasViews.internalFindViewById(R.id.name));
        mMoto = ((TextView) hasViews.internalFindViewById(R.id.moto));
        mProfilePic = ((ImageView) hasViews.internalFindViewById(R.id.profile_pic));
        username = ((TextView) hasViews.internalFindViewById(R.id.username));
        trackid = ((TextView) hasViews.internalFindViewById(R.id.trackid));
        versionText = ((TextView) hasViews.internalFindViewById(R.id.version));
        editNameButton = ((ImageButton) hasViews.internalFindViewById(R.id.edit_name));
        editMotoButton = ((ImageButton) hasViews.internalFindViewById(R.id.edit_moto));
        View view_profile_pic = hasViews.internalFindViewById(R.id.profile_pic);
        if (view_profile_pic!= null) {
            // Clicking the picture calls startFileBrowser on this activity.
            view_profile_pic.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileActivity_.this.startFileBrowser();
                }

            }
            );
        }
        // init is called last, so every view field above is bound before it reads them.
        init();
    }

    @Override
    void showUserProfile(final UserProfileJsonResponse pResponse) {
        // Posts the super call to the main thread with an empty id and zero delay. The same
        // pattern is repeated for showPicture, showUploadProfileResult and
        // showUpdateProfileBasicResult.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.showUserProfile(pResponse);
            }

        }
        , 0);
    }

    @Override
    void showPicture(final List<String> pHashs) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.showPicture(pHashs);
            }

        }
        , 0);
    }

    @Override
    void showUploadProfileResult(final String pictureUrl, final Dialog editDialog, final JsonResponse pResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.showUploadProfileResult(pictureUrl, editDialog, pResponse);
            }

        }
        , 0);
    }

    @Override
    void showUpdateProfileBasicResult(final int type, final Dialog editDialog, final EditText et, final JsonResponse pResponse) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ProfileActivity_.super.showUpdateProfileBasicResult(type, editDialog, et, pResponse);
            }

        }
        , 0);
    }

    @Override
    void getUserProfile() {
        // Queues the super call as a background task with an empty id, zero delay and an empty
        // serial. The same pattern is repeated for loadPicture, updateProfile and
        // updateProfileBasic.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.getUserProfile();
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught handler instead of being
                    // lost inside the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void loadPicture(final String uri) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.loadPicture(uri);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateProfile(final Dialog editDialog) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.updateProfile(editDialog);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateProfileBasic(final int type, final EditText et, final Dialog editDialog) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ProfileActivity_.super.updateProfileBasic(type, et, editDialog);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the intent for ProfileActivity_ and remembers whether a fragment started it, so that
     * results go back to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ProfileActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProfileActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() supplies the context, so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), ProfileActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ProfileActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Precedence is support fragment, then platform fragment with options, then an Activity
         * context through ActivityCompat. Any other context falls back to a plain startActivity,
         * so no request code applies there.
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

/*
 * Wraps the sign-up activity with view binding, bean injection and thread hopping. onCreate
 * registers this instance as a view-change listener while its own notifier is current, then
 * injects the data loader, runs the base onCreate and sets the layout. Setting the layout notifies
 * the notifier, which calls onViewChanged. That binds the fields, attaches the click handlers and
 * then runs init. createAccount is moved to a background executor, while showError and
 * postCreateAccount are posted to the UI thread. The nested builder creates and starts intents for
 * this activity.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import eu.rallanor.R;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewAccount_
    extends NewAccount
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ depends on this activity's notifier being current. Because
        // setContentView runs after the swap, the later notification reaches the listener
        // registered here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.new_account);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registering here makes this activity's onViewChanged run each time setContentView
        // notifies.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        dataLoader = MapPostDataLoader_.getInstance_(this);
    }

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

    public static NewAccount_.IntentBuilder_ intent(Context context) {
        return new NewAccount_.IntentBuilder_(context);
    }

    public static NewAccount_.IntentBuilder_ intent(Fragment fragment) {
        return new NewAccount_.IntentBuilder_(fragment);
    }

    public static NewAccount_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new NewAccount_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up from the current layout. A missing button simply gets no click
        // handler, because of the null checks below.
        mEmail = hasViews.internalFindViewById(R.id.email);
        mPass = hasViews.internalFindViewById(R.id.pass);
        mNick = hasViews.internalFindViewById(R.id.nick);
        sendButton = hasViews.internalFindViewById(R.id.send);
        cancelButton = hasViews.internalFindViewById(R.id.cancel);
        if (cancelButton!= null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewAccount_.this.cancel();
                }

            });
        }
        if (sendButton!= null) {
            sendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NewAccount_.this.sendCreateAccount();
                }

            });
        }
        // init runs last, so mPass is already bound when its editor action listener is set.
        init();
    }

    @Override
    void showError(final String error) {
        // Posting with delay 0 moves the base dialog logic onto the UI thread even when it is
        // called from the background worker.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccount_.super.showError(error);
            }

        }, 0);
    }

    @Override
    void postCreateAccount(final JsonResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewAccount_.super.postCreateAccount(response);
            }

        }, 0);
    }

    @Override
    void createAccount(final String email, final String password) {
        // The base method runs on the background executor with no delay. Any throwable it does not
        // catch goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NewAccount_.super.createAccount(email, password);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<NewAccount_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewAccount_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), NewAccount_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NewAccount_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The starter is chosen in the same order as before: support fragment, platform fragment,
         * Activity context, and last a plain start that returns no result.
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

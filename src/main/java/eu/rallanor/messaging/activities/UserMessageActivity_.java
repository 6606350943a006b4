/*
 * Wires the chat screen on top of UserMessageActivity to its layout, intent extras, helper objects
 * and threads. During onCreate it swaps in its own OnViewChangedNotifier so init_ can register the
 * activity, and it fills helpers, extras and saved state before the superclass's onCreate runs.
 * setContentView then fires onViewChanged, which looks up the views, attaches click handlers and
 * calls init(). Overridden methods reroute the superclass's work: result and progress callbacks
 * are posted to the UI thread, and message fetching and sending run through BackgroundExecutor.
 * IntentBuilder_ builds the launching Intent with the same extra keys that injectExtras_ reads
 * back.
 */
package eu.rallanor.messaging.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.json.response.SendMessageJsonResponse;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.messaging.adapters.UserMessageAdapter_;
import eu.rallanor.messaging.data.UserMessage;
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

public final class UserMessageActivity_
    extends UserMessageActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during init_; each setContentView overload notifies it so
     * the views are bound whenever the content changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * the other_id value travels under the "device_id" key.
     */
    public final static String CAPTION_EXTRA = "caption";
    public final static String OTHER_ID_EXTRA = "device_id";
    public final static String NEW_MESSAGES_EXTRA = "new_messages";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier swaps a shared static notifier and returns the previous one, so
        // registration in init_ lands on this activity's notifier and the old one is put back once
        // onCreate is done.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so helpers, extras and restored state are already set when
        // the superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so view binding and init() happen only after
        // the superclass's onCreate has run.
        setContentView(R.layout.messages);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to the caller's expected type is unchecked, so a mismatch shows up as a
        // ClassCastException where the result is used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        // Registers with whichever notifier onCreate installed, which at this point is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mMe = resources_.getString(R.string.me);
        mSettingsManager = UserSettingsManager_.getInstance_(this);
        mAdapter = UserMessageAdapter_.getInstance_(this);
        mDataLoader = MapPostDataLoader_.getInstance_(this);
        mLoader = FileLoader_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        // Extras are injected before saved state, and restoring touches only sentMessage, so the
        // two steps never overwrite each other.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so replacing the content looks the views up
        // again and runs init() again.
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
     * Entry points for launching this screen; the overload matching the caller decides where
     * startForResult sends the result.
     */
    public static UserMessageActivity_.IntentBuilder_ intent(Context context) {
        return new UserMessageActivity_.IntentBuilder_(context);
    }

    public static UserMessageActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new UserMessageActivity_.IntentBuilder_(supportFragment);
    }

    public static UserMessageActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new UserMessageActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view missing from the layout yields null here, and the field is assigned null all the
        // same.
        mSendButton = ((ImageButton) hasViews.internalFindViewById(R.id.send));
        mMessageEdit = ((EditText) hasViews.internalFindViewById(R.id.message));
        mCaptionView = ((TextView) hasViews.internalFindViewById(R.id.caption));
        mItemsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.message_files));
        mProgress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        View add_files = hasViews.internalFindViewById(R.id.add_files);
        // Click handlers are attached only when the view exists, so a layout without the send or
        // add_files view simply gets no handler for it.
        if (mSendButton!= null) {
            mSendButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserMessageActivity_.this.sendMessage();
                }

            }
            );
        }
        if (add_files!= null) {
            add_files.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    UserMessageActivity_.this.addFiles();
                }

            }
            );
        }
        // init() runs last, after every view field has been assigned.
        init();
    }

    private void injectExtras_() {
        // With no extras, or with a key absent, the matching field keeps its current value, so a
        // new intent lacking a key leaves the old value in place.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CAPTION_EXTRA)) {
                caption = ((String) extras_.getString(CAPTION_EXTRA));
            }
            if (extras_.containsKey(OTHER_ID_EXTRA)) {
                other_id = ((int) extras_.getInt(OTHER_ID_EXTRA));
            }
            if (extras_.containsKey(NEW_MESSAGES_EXTRA)) {
                new_messages = ((int) extras_.getInt(NEW_MESSAGES_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-injects extras so caption, other_id and new_messages follow the replacement intent;
        // saved state is not read again.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only sentMessage is persisted here, under the same key that restoreSavedInstanceState_
        // reads.
        savedInstanceState.putParcelable("sentMessage", sentMessage);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so there is nothing to restore.
        if (savedInstanceState == null) {
            return ;
        }
        sentMessage = ((UserMessage) savedInstanceState.getParcelable("sentMessage"));
    }

    @Override
    void onMessageSent(final String pMessage, final SendMessageJsonResponse pJson) {
        // Posts the superclass's handling to the UI thread with no delay, so it can touch views
        // even when a background task calls it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessageActivity_.super.onMessageSent(pMessage, pJson);
            }

        }
        , 0L);
    }

    /**
     * hideProgress, showProgress, getMessagesResult and scrollToTop all post their superclass call
     * to the UI thread in the same way as onMessageSent.
     */
    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessageActivity_.super.hideProgress();
            }

        }
        , 0L);
    }

    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessageActivity_.super.showProgress();
            }

        }
        , 0L);
    }

    @Override
    void getMessagesResult(final List<UserMessage> pMessages) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessageActivity_.super.getMessagesResult(pMessages);
            }

        }
        , 0L);
    }

    @Override
    void scrollToTop() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessageActivity_.super.scrollToTop();
            }

        }
        , 0L);
    }

    @Override
    void getMessagesAsync(final int otherDeviceID, final int messageCount, final String lastMessageDate, final boolean scrollToTop) {
        // Runs the superclass's fetch on a background thread, with an empty id and serial and no
        // delay; any Throwable is handed to the default uncaught exception handler instead of
        // being swallowed.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    UserMessageActivity_.super.getMessagesAsync(otherDeviceID, messageCount, lastMessageDate, scrollToTop);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void doSendMessage(final String pMessage) {
        // Sending uses the same background pattern and the same error forwarding as
        // getMessagesAsync.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    UserMessageActivity_.super.doSendMessage(pMessage);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<UserMessageActivity_.IntentBuilder_>
    {

        /**
         * The constructor used decides which fragment field, if either, is set; startForResult
         * checks them in a fixed order.
         */
        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, UserMessageActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment should be attached when
            // the builder is created.
            super(fragment.getActivity(), UserMessageActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), UserMessageActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses where the result goes: a support fragment first (called without
            // lastOptions), then a platform fragment, then an Activity context; a context that is
            // not an Activity can only start the screen, so requestCode is dropped.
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

        /**
         * Each setter stores its value under the key that injectExtras_ reads and returns this
         * builder for chaining.
         */
        public UserMessageActivity_.IntentBuilder_ caption(String caption) {
            return super.extra(CAPTION_EXTRA, caption);
        }

        public UserMessageActivity_.IntentBuilder_ other_id(int other_id) {
            return super.extra(OTHER_ID_EXTRA, other_id);
        }

        public UserMessageActivity_.IntentBuilder_ new_messages(int new_messages) {
            return super.extra(NEW_MESSAGES_EXTRA, new_messages);
        }

    }

}

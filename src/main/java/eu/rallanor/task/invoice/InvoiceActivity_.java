/*
 * Wraps InvoiceActivity with AndroidAnnotations plumbing: it injects singletons, the task id extra
 * and saved state before the parent's onCreate, then binds the WebView and calls init() once the
 * layout is set. Overridden methods send the parent's work to the right thread: view-facing calls
 * go to the main thread and data-loading and capture calls go to a background executor. The
 * callback and future are carried across configuration changes in a holder object, while web data
 * and capture flags go through the saved-instance Bundle. IntentBuilder_ builds launch intents
 * that carry the task id.
 */
package eu.rallanor.task.invoice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import eu.rallanor.R;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.callback.Callback;
import eu.rallanor.chunk.ChunkTemplate_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.UserDataSource_;
import eu.rallanor.utils.MapPostDataLoader_;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InvoiceActivity_
    extends InvoiceActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Intent extra key for the task id; the same literal is read in injectExtras_ and written by
     * IntentBuilder_.taskId, so all three must change together.
     */
    public final static String TASK_ID_EXTRA = "taskId";
    /**
     * Owned by this activity; each setContentView override notifies it, which is what triggers
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier stays installed while init_ and super.onCreate run, so the
        // listener registration inside init_ attaches to it; the previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored, but the setContentView override notifies
        // onViewChangedNotifier_ directly, so onViewChanged still binds mWebView and calls init().
        setContentView(R.layout.task_invoice);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type decides T, so a view of another type fails
        // with ClassCastException at the call site, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which is the one onCreate just installed.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Calls the superclass method because this class's own override unwraps the holder and
        // would return the parent's retained object instead.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        // The holder is null on a first launch, and mCallback and mFuture then keep their
        // defaults.
        if (holder!= null) {
            mCallback = holder.mCallback;
            mFuture = holder.mFuture;
        }
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        mStatusGroupManager = StatusGroupManager_.getInstance_(this);
        mFileManager = FileManager_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mUserDataSource = UserDataSource_.getInstance_(this);
        mLoader = MapPostDataLoader_.getInstance_(this);
        mNetworkManager = NetworkManager_.getInstance_(this);
        mChunkTemplate = ChunkTemplate_.getInstance_(this);
        mUserTimeZone = UserTimeZone_.getInstance_(this);
        mTableManager = TableManager_.getInstance_(this);
        // Extras are injected before saved state is restored, and both happen before
        // super.onCreate, so the parent already sees taskId and the restored flags.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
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

    public static InvoiceActivity_.IntentBuilder_ intent(Context context) {
        return new InvoiceActivity_.IntentBuilder_(context);
    }

    public static InvoiceActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new InvoiceActivity_.IntentBuilder_(fragment);
    }

    public static InvoiceActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new InvoiceActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // This runs on every setContentView call, so init() runs again for each layout that is
        // set; the lookup yields null if the layout has no R.id.webView.
        mWebView = ((WebView) hasViews.internalFindViewById(R.id.webView));
        init();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        InvoiceActivity_.NonConfigurationInstancesHolder holder = ((InvoiceActivity_.NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        // No holder means nothing was retained, so nothing is passed on to the parent.
        if (holder == null) {
            return null;
        }
        return holder.superNonConfigurationInstance;
    }

    @Override
    public InvoiceActivity_.NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        final InvoiceActivity_.NonConfigurationInstancesHolder holder = new InvoiceActivity_.NonConfigurationInstancesHolder();
        // The parent's own retained object is nested here so getLastNonConfigurationInstance can
        // hand it back unchanged.
        holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        // These live objects survive a rotation only through this holder; they are not written to
        // the Bundle, and init_ restores them.
        holder.mCallback = mCallback;
        holder.mFuture = mFuture;
        return holder;
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            // When the key is absent, taskId keeps its current value rather than being reset to
            // getLong's default of 0.
            if (extras_.containsKey("taskId")) {
                taskId = ((long) extras_.getLong("taskId"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // The new intent's extras are read again, so a taskId it carries replaces the old one;
        // without the key, the old id stays.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in restoreSavedInstanceState_.
        outState.putParcelable("mWebData", mWebData);
        outState.putBoolean("mCaptured", mCaptured);
        outState.putBoolean("mCalledCapture", mCalledCapture);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On a first creation there is no Bundle, so the fields keep their defaults.
        if (savedInstanceState == null) {
            return ;
        }
        mWebData = savedInstanceState.getParcelable("mWebData");
        // getBoolean yields false for a missing key, so an absent flag reads as not captured.
        mCaptured = savedInstanceState.getBoolean("mCaptured");
        mCalledCapture = savedInstanceState.getBoolean("mCalledCapture");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is routed to onSignatureCapture; results for any other code go only
        // to super.
        if (requestCode == 1) {
            onSignatureCapture(resultCode, data);
        }
    }

    @Override
    void loadTemplate() {
        // When already on the main thread, the parent's method runs inline and synchronously. The
        // methods below always post, so even from the main thread they run after the current call
        // returns.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.loadTemplate();
            return ;
        }
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.loadTemplate();
            }

        }
        , 0);
    }

    @Override
    void setHtml(final String pHtml) {
        // pHtml is final so the Runnable can capture it; the parent's setHtml runs later on the
        // main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.setHtml(pHtml);
            }

        }
        , 0);
    }

    @Override
    public void onSignatureCapture(final int resultCode, final Intent pData) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.onSignatureCapture(resultCode, pData);
            }

        }
        , 0);
    }

    @Override
    void onTargetsLoaded(final Task pTask) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.onTargetsLoaded(pTask);
            }

        }
        , 0);
    }

    @Override
    void showError(final String pMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.showError(pMessage);
            }

        }
        , 0);
    }

    @Override
    void doCapture() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                InvoiceActivity_.super.doCapture();
            }

        }
        , 0);
    }

    @Override
    void getTargets(final Task pTask) {
        // Task arguments are id "", delay 0 and serial "", so this starts at once with no serial
        // ordering against the other background calls. A Throwable from the parent is passed to
        // the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InvoiceActivity_.super.getTargets(pTask);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void fetchSerial(final Task pTask) {
        // Runs on the background executor with no delay, like getTargets, so the two calls can
        // overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InvoiceActivity_.super.fetchSerial(pTask);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void loadHtml(final String pChunk) {
        // pChunk is handed to the parent's loadHtml on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    InvoiceActivity_.super.loadHtml(pChunk);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void capture() {
        // A delay of 1000 ms: the parent's capture starts about one second after this call, on a
        // background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    InvoiceActivity_.super.capture();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Fluent builder for intents that open this activity; taskId(long) adds the extra that
     * injectExtras_ reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<InvoiceActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, InvoiceActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's activity is the launch context, and the fragment is kept so
            // startForResult can launch through it and the result goes back to that fragment.
            super(fragment.getActivity(), InvoiceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), InvoiceActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order of preference: support fragment, then platform fragment, then an
            // Activity context. The support-fragment call passes no options.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped and a plain start is made.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public InvoiceActivity_.IntentBuilder_ taskId(long taskId) {
            // The value is stored under "taskId", the key injectExtras_ checks.
            return super.extra("taskId", taskId);
        }

    }

    /**
     * Keeps objects alive across a configuration change, alongside the parent's own retained
     * object.
     */
    private static class NonConfigurationInstancesHolder {

        public Callback<Void> mCallback;
        public CompletableFuture<Boolean> mFuture;
        public Object superNonConfigurationInstance;

    }

}

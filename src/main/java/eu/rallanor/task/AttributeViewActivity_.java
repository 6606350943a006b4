/*
 * Wires up the annotated activity. onCreate injects the intent extras and restores the saved flag,
 * then calls init, and only then calls the superclass onCreate. showDialog is sent through a
 * main-thread task. IntentBuilder_ builds the launching intent with the same extra keys that the
 * injector reads. View-change notifications go to this activity's notifier only while onCreate
 * runs.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AttributeViewActivity_ extends AttributeViewActivity
    implements HasViews {

    /**
     * The builder and injectExtras_ both use these keys, so a key changed on one side breaks the
     * handoff.
     */
    public static final String TASK_ID_EXTRA = "taskId";
    public static final String ATTRIBUTES_EXTRA = "attributes";
    public static final String INVOKE_CALLBACK_EXTRA = "invokeCallback";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier for the length of creation and restores the previous
        // notifier afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the fields are set and init has queued the dialog before
        // the base activity creates itself.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * The order matters: extras first, then saved state, then init. That way init sees the
     * restored mDialogShown. For example, after a rotation with true saved, no second dialog is
     * queued.
     */
    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifies only after the content is set, so listeners can find the new views.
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

    public static AttributeViewActivity_.IntentBuilder_ intent(Context context) {
        return new AttributeViewActivity_.IntentBuilder_(context);
    }

    public static AttributeViewActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new AttributeViewActivity_.IntentBuilder_(fragment);
    }

    public static AttributeViewActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AttributeViewActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Only keys that are present overwrite fields; a missing extra leaves its default (0, null or
     * false). Without an extras bundle nothing changes.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(TASK_ID_EXTRA)) {
                taskId = ((long)(extras_.getLong(TASK_ID_EXTRA)));
            }
            if (extras_.containsKey(ATTRIBUTES_EXTRA)) {
                attributes = ((String[]) extras_.getStringArray(ATTRIBUTES_EXTRA));
            }
            if (extras_.containsKey(INVOKE_CALLBACK_EXTRA)) {
                invokeCallback = ((boolean) extras_.getBoolean(INVOKE_CALLBACK_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras when a new intent replaces the current one, so the fields follow the
        // latest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // This key must match the one read in restoreSavedInstanceState_.
        savedInstanceState.putBoolean("mDialogShown", mDialogShown);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // The bundle is null on first creation, which leaves mDialogShown at false.
        if (savedInstanceState == null) {
            return;
        }

        mDialogShown = savedInstanceState.getBoolean("mDialogShown");
    }

    @Override
    void showDialog() {
        // Posts the superclass showDialog to the main thread with zero delay instead of calling it
        // directly.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                AttributeViewActivity_.super.showDialog();
            }

        }, 0L);
    }

    /**
     * Builds an intent for this activity. It remembers the fragment it was created from, if any,
     * so that startForResult delivers the result to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AttributeViewActivity_.IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, AttributeViewActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // Uses the fragment's host activity as context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), AttributeViewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AttributeViewActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first, then the platform fragment, then an Activity
            // context. A plain Context cannot receive results, so it only starts the activity and
            // requestCode goes unused.
            if (fragmentSupport_!= null) {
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
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the key that injectExtras_ reads back.
         */
        public AttributeViewActivity_.IntentBuilder_ taskId(long taskId) {
            return super.extra(TASK_ID_EXTRA, taskId);
        }

        public AttributeViewActivity_.IntentBuilder_ attributes(String[] attributes) {
            return super.extra(ATTRIBUTES_EXTRA, attributes);
        }

        public AttributeViewActivity_.IntentBuilder_ invokeCallback(boolean invokeCallback) {
            return super.extra(INVOKE_CALLBACK_EXTRA, invokeCallback);
        }

    }

}

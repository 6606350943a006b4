/*
 * Subclass of PhotoInvisibleActivity that fills its annotated fields and routes lifecycle hooks to
 * it. Before super.onCreate, it restores the retained callback and future, creates the task beans,
 * reads the taskId extra, restores mPath and calls init. onRetainNonConfigurationInstance wraps
 * the base retained object with the callback and future. getLastNonConfigurationInstance unwraps
 * it, so other callers still see only the base object. Results for request code 1 go to
 * onTakePhoto, and the builder adds the taskId extra.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import eu.rallanor.callback.Callback;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoInvisibleActivity_
    extends PhotoInvisibleActivity
    implements HasViews
{

    public final static String TASK_ID_EXTRA = "taskId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static PhotoInvisibleActivity_.IntentBuilder_ intent(Context context) {
        return new PhotoInvisibleActivity_.IntentBuilder_(context);
    }

    public static PhotoInvisibleActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PhotoInvisibleActivity_.IntentBuilder_(supportFragment);
    }

    public static PhotoInvisibleActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PhotoInvisibleActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Calls super because this class's own override returns only the unwrapped base object,
        // not the holder.
        Object lastNonConfigurationInstance_ = super.getLastNonConfigurationInstance();
        if (lastNonConfigurationInstance_!= null) {
            NonConfigurationInstancesHolder nonConfigurationInstancesHolder = ((NonConfigurationInstancesHolder) lastNonConfigurationInstance_);
            mCallback = nonConfigurationInstancesHolder.mCallback;
            mFuture = nonConfigurationInstancesHolder.mFuture;
        }
        mTaskManager = TaskManager_.getInstance_(this);
        mDataSource = TaskDataSource_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        // init runs before super.onCreate, with callback, beans, taskId and mPath already set, so
        // a capture launch or a skip uses restored state.
        init();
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

    @Override
    public Object getLastNonConfigurationInstance() {
        // Code asking for the retained object gets what the base Activity retained, or null if it
        // retained nothing.
        PhotoInvisibleActivity_.NonConfigurationInstancesHolder lastNonConfigurationInstance_ = ((PhotoInvisibleActivity_.NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (lastNonConfigurationInstance_ == null) {
            return null;
        }
        return lastNonConfigurationInstance_.superNonConfigurationInstance;
    }

    @Override
    public PhotoInvisibleActivity_.NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        PhotoInvisibleActivity_.NonConfigurationInstancesHolder holder_ = new PhotoInvisibleActivity_.NonConfigurationInstancesHolder();
        // A holder is returned even when the base retains nothing, so the callback and future
        // carry over every configuration change.
        holder_.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        holder_.mCallback = mCallback;
        holder_.mFuture = mFuture;
        return holder_;
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Without the key, taskId keeps its current value, which is 0 on a fresh instance.
            if (extras_.containsKey(TASK_ID_EXTRA)) {
                taskId = extras_.getLong(TASK_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Reads taskId again whenever a new intent replaces the current one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only mPath is written to the Bundle. The callback and future rely on the retained holder
        // instead.
        savedInstanceState.putString("mPath", mPath);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A fresh start passes null, which leaves mPath null so init starts a capture.
        if (savedInstanceState == null) {
            return ;
        }
        mPath = savedInstanceState.getString("mPath");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 1 is TAKE_PHOTO_REQUEST, and other request codes are ignored.
            case 1:
                onTakePhoto(resultCode);
                break;
        }
    }

    private static class NonConfigurationInstancesHolder {

        public Object superNonConfigurationInstance;
        public Callback<Void> mCallback;
        public CompletableFuture<Boolean> mFuture;
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<PhotoInvisibleActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PhotoInvisibleActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PhotoInvisibleActivity_.class);
            fragmentSupport_ = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), PhotoInvisibleActivity_.class);
            fragment_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                // A support fragment is started without lastOptions, unlike the other two paths.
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

        public PhotoInvisibleActivity_.IntentBuilder_ taskId(long taskId) {
            // Stores the id under TASK_ID_EXTRA, the same key injectExtras_ reads back.
            return super.extra(TASK_ID_EXTRA, taskId);
        }

    }

}

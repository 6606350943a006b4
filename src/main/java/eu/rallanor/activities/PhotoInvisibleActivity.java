/*
 * Takes a photo through ImageCapturer, then appends the file's URI to a task's bitmap list and
 * saves the task. The starter leaves a Callback or a CompletableFuture in ObjectCache under
 * CALLBACK. After the camera result, the activity finishes and signals that object, completing the
 * future with whether the picture was added. mPath is kept in saved state, and the callback and
 * future are retained across configuration changes.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Strings;

import eu.rallanor.callback.Callback;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskManager;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.ObjectCache;

import java.io.IOException;

import java8.util.concurrent.CompletableFuture;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;

@EActivity
public class PhotoInvisibleActivity extends Activity {

    private static final String TAG = "PhotoInvisibleActivity";
    private static final int TAKE_PHOTO_REQUEST = 1;
    private ImageCapturer mImageCapturer;

    public static final String CALLBACK = PhotoInvisibleActivity.class.getName() + "_CALLBACK";

    @NonConfigurationInstance
    Callback<Void> mCallback;

    @NonConfigurationInstance
    CompletableFuture<Boolean> mFuture;

    @InstanceState
    String mPath;

    @Extra
    long taskId;

    @Bean
    TaskDataSource mDataSource;

    @Bean TaskManager mTaskManager;

    @AfterInject
    void init() {
        setCallbackOrFuture();

        if (mCallback == null && mFuture == null) {
            Log.e(TAG, "Error fetching Callback");
        }

        // A non-empty mPath means a capture was already started before the activity was recreated,
        // so the camera is not launched again.
        if (Strings.isNullOrEmpty(mPath)) {
            Log.v(TAG, "Capturing");

            mImageCapturer = ImageCapturer.get(this);
            mPath = mImageCapturer.capture(TAKE_PHOTO_REQUEST);
        }

    }

    private void setCallbackOrFuture() {
        // The cache is read only when at least one of the two is unset, so an object retained
        // across a rotation stays in place.
        if (mCallback == null || mFuture == null) {
            Object ret = ObjectCache.getInstance().getObject(CALLBACK);

            // Only one field is filled, chosen by the cached object's type; any other type, or
            // null, leaves both unchanged.
            if (ret instanceof Callback) {
                mCallback = (Callback<Void>) ret;
            } else if (ret instanceof CompletableFuture) {
                mFuture = (CompletableFuture<Boolean>) ret;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }

    @OnActivityResult(TAKE_PHOTO_REQUEST)
    void onTakePhoto(int resultCode) {

        boolean added = false;

        try {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Log.v(TAG, "Got picture");
                    addPicture(taskId, Uri.parse("file://" + mPath).toString());

                    added = true;
                }   catch(Throwable t) {
                    Log.e(TAG, "Error", t);
                }
            }
        } finally {
            // Runs in finally so the activity closes and the caller is signalled on cancel and
            // error too. The callback always gets null and never sees added.
            finish();

            try {
                if (mCallback != null) {
                    Log.v(TAG, "Calling callback");
                    mCallback.onCallback(null);
                } else if (mFuture != null) {
                    Log.v(TAG, "Calling future");
                    mFuture.complete(added);
                } else {
                    // When neither was set at creation, the cache is read once more before giving
                    // up silently.
                    setCallbackOrFuture();

                    if (mCallback != null) {
                        Log.v(TAG, "Calling callback");
                        mCallback.onCallback(null);
                    } else if (mFuture != null) {
                        Log.v(TAG, "Calling future");
                        mFuture.complete(added);
                    }
                }
            } catch(Throwable t) {
                Log.e(TAG, "Error", t);
            }
        }
    }

    void addPicture(long taskId, String path) {
        try {
            Task task = mDataSource.getById(taskId);

            // An unknown task id is skipped, and a caught IOException is only logged. In both
            // cases onTakePhoto still reports added as true.
            if (task != null) {
                task.getBitmaps().add(path);
                mTaskManager.saveTask(task, true);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
    }

}

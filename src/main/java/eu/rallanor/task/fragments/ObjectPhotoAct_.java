package eu.rallanor.task.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.CirclePageIndicator;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskManager_;
import eu.rallanor.task.data.Task;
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

public final class ObjectPhotoAct_
        extends ObjectPhotoAct
        implements HasViews, OnViewChangedListener {

    public static final String INDEX_EXTRA = "index";
    public static final String ADD_PHOTO_EXTRA = "addPhoto";
    public static final String TASK_ID_EXTRA = "taskId";
    public static final String OBJECT_EXTRA = "object";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in only around init_ and super.onCreate, so the listener
        // registered in init_ attaches to this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which binds the pager and runs init().
        setContentView(R.layout.task_photos);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        task_photo_camera = resources_.getString(R.string.task_photo_camera);
        task_photo_file = resources_.getString(R.string.task_photo_file);
        mDataSource = TaskDataSource_.getInstance_(this);
        mTaskManager = TaskManager_.getInstance_(this);
        mFileLoader = FileLoader_.getInstance_(this);
        mFileManager = FileManager_.getInstance_(this);
        mAccessManager = AccessManager_.getInstance_(this);
        mLoader = MapPostDataLoader_.getInstance_(this);
        injectExtras_();
        // Only mImagePath is restored; the extras come back with the intent.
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

    public static ObjectPhotoAct_.IntentBuilder_ intent(Context context) {
        return new ObjectPhotoAct_.IntentBuilder_(context);
    }

    public static ObjectPhotoAct_.IntentBuilder_ intent(Fragment fragment) {
        return new ObjectPhotoAct_.IntentBuilder_(fragment);
    }

    public static ObjectPhotoAct_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ObjectPhotoAct_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mGallery = ((ViewPager) hasViews.internalFindViewById(R.id.gallery_item));
        mIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.indicator));
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.task_photos_menu, menu);
        mAddPhotoMenuItem = menu.findItem(R.id.addPhoto);
        mDeletePhotoMenuItem = menu.findItem(R.id.delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        int itemId_ = item.getItemId();
        // addPhoto, delete and home consume the selection; anything else is left unhandled.
        if (itemId_ == R.id.addPhoto) {
            addPhoto();
            return true;
        }
        if (itemId_ == R.id.delete) {
            delete();
            return true;
        }
        if (itemId_ == android.R.id.home) {
            home();
            return true;
        }
        return false;
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing key leaves its field at the default: index -1, addPhoto false, no object.
        if (extras_ != null) {
            if (extras_.containsKey(INDEX_EXTRA)) {
                index = extras_.getInt(INDEX_EXTRA);
            }
            if (extras_.containsKey(ADD_PHOTO_EXTRA)) {
                addPhoto = extras_.getBoolean(ADD_PHOTO_EXTRA);
            }
            if (extras_.containsKey(TASK_ID_EXTRA)) {
                taskId = extras_.getLong(TASK_ID_EXTRA);
            }
            if (extras_.containsKey(OBJECT_EXTRA)) {
                object = ((Integer) extras_.getSerializable(OBJECT_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mImagePath", mImagePath);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mImagePath = savedInstanceState.getString("mImagePath");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the camera result and 2 the file picker result.
        switch (requestCode) {
            case 1:
                onTakePicture(resultCode);
                break;
            case 2:
                onPhotoSelect(resultCode, data);
                break;
            default:
                break;
        }
    }

    @Override
    void getObj() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ObjectPhotoAct_.super.getObj();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void loadImages() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ObjectPhotoAct_.super.loadImages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void performSave(final Task task) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ObjectPhotoAct_.super.performSave(task);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void onObjLoaded() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.onObjLoaded();
            }
        }, 0L);
    }

    @Override
    void notifyChange(final List<String> urls) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.notifyChange(urls);
            }
        }, 0L);
    }

    @Override
    void addBitmap(final String imagePath) {
        // Runs inline on the main thread, posted from any other thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.addBitmap(imagePath);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ObjectPhotoAct_.super.addBitmap(imagePath);
                }
            }, 0L);
        }
    }

    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.showProgress();
            }
        }, 0L);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.hideProgress();
            }
        }, 0L);
    }

    @Override
    void pressBack() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.pressBack();
            }
        }, 0L);
    }

    @Override
    void showError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ObjectPhotoAct_.super.showError(message);
            }
        }, 0L);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<ObjectPhotoAct_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ObjectPhotoAct_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ObjectPhotoAct_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ObjectPhotoAct_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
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

        public ObjectPhotoAct_.IntentBuilder_ index(int index) {
            return super.extra(INDEX_EXTRA, index);
        }

        public ObjectPhotoAct_.IntentBuilder_ addPhoto(boolean addPhoto) {
            return super.extra(ADD_PHOTO_EXTRA, addPhoto);
        }

        public ObjectPhotoAct_.IntentBuilder_ taskId(long taskId) {
            return super.extra(TASK_ID_EXTRA, taskId);
        }

        public ObjectPhotoAct_.IntentBuilder_ object(Integer object) {
            return super.extra(OBJECT_EXTRA, object);
        }
    }
}

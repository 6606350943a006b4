/*
 * Subclass of TaskPhotoFragment that uses AndroidAnnotations to fill in its dependencies,
 * arguments, views, menu handling and threading. onCreate runs init_, which loads two string
 * resources, copies fragment arguments into fields, fetches manager instances and restores the
 * saved image path, all before the parent onCreate runs. Once the view exists, onViewCreated fires
 * the notifier, and onViewChanged looks up the gallery pager and page indicator and then calls
 * init. The UI methods overridden here are run on the main thread, and loadImages and performSave
 * are moved to a background executor, so callers can invoke them from any thread.
 */
package eu.rallanor.task.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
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

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskPhotoFragment_
        extends TaskPhotoFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Argument keys shared by FragmentBuilder_ and injectFragmentArguments_; a value stored under
     * one key is read back only under the same key.
     */
    public final static String ADD_PHOTO_ARG = "addPhoto";
    public final static String TASK_ID_ARG = "taskId";
    public final static String INDEX_ARG = "index";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is active only while init_ and the parent onCreate run, so
        // registerOnViewChangedListener in init_ attaches to it. Whatever notifier was active
        // before is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView, so onViewChanged would
        // then store null views.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it returns one. Otherwise task_photos is inflated without
        // attaching, because the fragment manager adds the returned view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.task_photos, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the view and its children lets the destroyed hierarchy be released while the
        // fragment instance lives on. The next onCreateView and onViewChanged assign them again.
        contentView_ = null;
        mGallery = null;
        mIndicator = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        task_photo_camera = resources_.getString(R.string.task_photo_camera);
        task_photo_file = resources_.getString(R.string.task_photo_file);
        injectFragmentArguments_();
        mFileLoader = FileLoader_.getInstance_(getActivity());
        mTaskManager = TaskManager_.getInstance_(getActivity());
        mFileManager = FileManager_.getInstance_(getActivity());
        mDataSource = TaskDataSource_.getInstance_(getActivity());
        mAccessManager = AccessManager_.getInstance_(getActivity());
        // Only mImagePath is restored. On first creation the bundle is null and the field keeps
        // its default.
        restoreSavedInstanceState_(savedInstanceState);
        // Without this call the system never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static TaskPhotoFragment_.FragmentBuilder_ builder() {
        return new TaskPhotoFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mGallery = ((ViewPager) hasViews.internalFindViewById(R.id.gallery_item));
        mIndicator = ((CirclePageIndicator) hasViews.internalFindViewById(R.id.indicator));
        // init runs only after both view fields are assigned, so it can rely on them.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            // Each field is set only when its key is present; a missing key leaves the field's
            // declared default. For example, builder().taskId(5).build() sets taskId to 5 and
            // leaves index and addPhoto unchanged.
            if (args_.containsKey(TASK_ID_ARG)) {
                taskId = args_.getLong(TASK_ID_ARG);
            }
            if (args_.containsKey(INDEX_ARG)) {
                index = args_.getInt(INDEX_ARG);
            }
            if (args_.containsKey(ADD_PHOTO_ARG)) {
                addPhoto = args_.getBoolean(ADD_PHOTO_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.task_photos_menu, menu);
        // findItem returns null if the inflated menu has no item with that id.
        mAddPhotoMenuItem = menu.findItem(R.id.addPhoto);
        mDeletePhotoMenuItem = menu.findItem(R.id.delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId_ = item.getItemId();
        if (itemId_ == R.id.addPhoto) {
            addPhoto();
            return true;
        } else {
            if (itemId_ == R.id.delete) {
                delete();
                return true;
            } else {
                // android.R.id.home is the action bar's home/up button. Ids that match none of the
                // three branches go to the parent.
                if (itemId_ == android.R.id.home) {
                    home();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in restoreSavedInstanceState_.
        outState.putString("mImagePath", mImagePath);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mImagePath = ((String) savedInstanceState.getString("mImagePath"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode 1 passes only the result code to onTakePicture, 2 passes the returned intent
        // to onPhotoSelect, and any other code is ignored.
        switch (requestCode) {
            default:
                break;
            case 1:
                onTakePicture(resultCode);
                break;
            case 2:
                onPhotoSelect(resultCode, data);
                break;
        }
    }

    void notifyChange(final List<String> pFiles) {
        // Always posted, even from the main thread. getActivity is checked when the task runs
        // because the fragment may have been detached after posting.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    TaskPhotoFragment_.super.notifyChange(pFiles);
                }
            }
        }, 0);
    }

    void addBitmap(final String pPath) {
        // On the main thread the parent method runs synchronously; from any other thread it is
        // posted and the caller returns at once.
        if ((Thread.currentThread() == Looper.getMainLooper().getThread())) {
            super.addBitmap(pPath);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    TaskPhotoFragment_.super.addBitmap(pPath);
                }
            }, 0);
        }
    }

    void showProgress() {
        // Posted unconditionally, so even a main-thread caller sees the change only after the
        // current message finishes.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TaskPhotoFragment_.super.showProgress();
            }
        }, 0);
    }

    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TaskPhotoFragment_.super.hideProgress();
            }
        }, 0);
    }

    void pressBack() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TaskPhotoFragment_.super.pressBack();
            }
        }, 0);
    }

    void showError(final String error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TaskPhotoFragment_.super.showError(error);
            }
        }, 0);
    }

    void loadImages() {
        // Any Throwable from the parent's loadImages goes to the thread's default
        // uncaught-exception handler instead of ending silently inside the executor task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    TaskPhotoFragment_.super.loadImages();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * pTask is captured by the task and saved off the main thread, with failures routed the same
     * way as in loadImages.
     */
    void performSave(final Task pTask) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    TaskPhotoFragment_.super.performSave(pTask);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Collects arguments into the builder's bundle; build attaches that bundle to a new
     * TaskPhotoFragment_ so injectFragmentArguments_ can read it during onCreate.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<TaskPhotoFragment_.FragmentBuilder_, TaskPhotoFragment> {


        @Override
        public TaskPhotoFragment build() {
            TaskPhotoFragment_ fragment_ = new TaskPhotoFragment_();
            // The bundle is attached before the fragment is added, which is when setArguments is
            // allowed.
            fragment_.setArguments(args);
            return fragment_;
        }

        public TaskPhotoFragment_.FragmentBuilder_ taskId(long taskId) {
            args.putLong(TASK_ID_ARG, taskId);
            return this;
        }

        public TaskPhotoFragment_.FragmentBuilder_ index(int index) {
            args.putInt(INDEX_ARG, index);
            return this;
        }

        public TaskPhotoFragment_.FragmentBuilder_ addPhoto(boolean addPhoto) {
            args.putBoolean(ADD_PHOTO_ARG, addPhoto);
            return this;
        }
    }
}

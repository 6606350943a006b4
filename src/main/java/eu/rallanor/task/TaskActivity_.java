/*
 * Subclasses TaskActivity to fill its fields and to control which thread each overridden method
 * runs on. In onCreate, init_ runs before the parent's onCreate and loads strings, system
 * services, manager singletons, state retained across a configuration change, Intent extras and
 * the saved scanned-task id. After that, setContentView fires the view-changed notifier, which
 * calls init() once the layout exists. UI-facing overrides run the parent method on the main
 * thread. Work-facing overrides hand it to BackgroundExecutor. IntentBuilder_ writes the same
 * extra keys that injectExtras_ reads back.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.access.UserRoles_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.chunk.TaskTemplater_;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.barcode.Scanner_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager_;

import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements OnViewChangedListener so that it can register itself on its own notifier and receive
 * the callback once the content view is in place.
 */
public final class TaskActivity_
    extends TaskActivity
    implements HasViews, OnViewChangedListener {

    /**
     * Each key is shared by an IntentBuilder_ setter and the matching branch in injectExtras_.
     * Changing one side alone means the extra is silently never delivered.
     */
    public static final String CREATE_WITH_TARGET_OBJ_ID_EXTRA = "createWithTargetObjId";
    public static final String CREATE_WITH_TARGET_OBJ_NAME_EXTRA = "createWithTargetObjName";
    public static final String M_TASK_EXTRA = "mTask";
    public static final String OPEN_IN_EDIT_EXTRA = "openInEdit";
    public static final String PHOTO_EXTRA = "photo";
    public static final String TASK_ID_EXTRA = "taskId";
    /**
     * Holds the listeners registered during init_. It is fired by each of the three setContentView
     * overrides.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one, so the registration at the end of init_
        // attaches here. The previous notifier is restored after the parent's onCreate, so
        // registrations made elsewhere are not captured.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate, so that the parent's onCreate already sees its
        // injected managers, strings and extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires notifyViewChanged, which calls onViewChanged and then init().
        // So init() runs only after the views of R.layout.tasks exist.
        setContentView(R.layout.tasks);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the caller's T differs from the view's real type, the
        // ClassCastException appears at the caller's assignment, not here.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getResources();
        mPrefs = new MapPostPref_(this);
        hyperionWifiNeeded = resources_.getString(R.string.hyperion_wifi_enabled_required);
        mAllTasks = resources_.getString(R.string.tasks_all);
        mCheckLockbox = resources_.getString(R.string.check_lockbox);
        mCodeNotFound = resources_.getString(R.string.waybill_code_not_found);
        mWarning = resources_.getString(R.string.warning);
        // The literal names are the values of Context.NOTIFICATION_SERVICE and
        // Context.WINDOW_SERVICE.
        mNotificationManager = (NotificationManager) getSystemService("notification");
        mWindowManager = ((WindowManager) getSystemService("window"));
        // Calls the parent's version directly, because this class's own override unwraps the
        // holder and would return only the parent's object. It is null on a first launch, and then
        // the four fields keep their defaults.
        NonConfigurationInstancesHolder retainedState = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (retainedState!= null) {
            this.mTasks = retainedState.mTasks;
            this.mTasksWithChildren = retainedState.mTasksWithChildren;
            this.mTaskThatIsViewed = retainedState.mTaskThatIsViewed;
            this.mStack = retainedState.mStack;
        }
        mManager = StatusGroupManager_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        mUsersAndRoles = UserRoles_.getInstance_(this);
        mSettingsManager = UserSettingsManager_.getInstance_(this);
        mTableManager = TableManager_.getInstance_(this);
        mTaskStatusManager = TaskStatusManager_.getInstance_(this);
        mTaskTemplateGenerator = TaskTemplateGenerator_.getInstance_(this);
        mTaskTemplater = TaskTemplater_.getInstance_(this);
        mScanner = Scanner_.getInstance_(this);
        // Extras are read after the managers are obtained and before the saved bundle is applied,
        // so a saved mScannedTaskId is not affected by anything the Intent carries.
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        // Window features must be requested before any content view is set; this holds because
        // init_ finishes before the setContentView at the end of onCreate.
        supportRequestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        // Attaches to onViewChangedNotifier_, since that notifier was made current just before
        // init_ was called.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content-view overload notifies listeners, so calling any setContentView again later
        // runs init() again.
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

    public static TaskActivity_.IntentBuilder_ intent(Context context) {
        return new TaskActivity_.IntentBuilder_(context);
    }

    public static TaskActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TaskActivity_.IntentBuilder_(fragment);
    }

    public static TaskActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TaskActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Unwraps the holder so callers get only the parent's own retained object, or null when
        // nothing was retained.
        TaskActivity_.NonConfigurationInstancesHolder _nonConfigurationInstancesHolder = ((TaskActivity_.NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (_nonConfigurationInstancesHolder == null) {
            return null;
        } else {
            return _nonConfigurationInstancesHolder.superNonConfigurationInstance;
        }
    }

    @Override
    public TaskActivity_.NonConfigurationInstancesHolder onRetainCustomNonConfigurationInstance() {
        // The holder carries the same list, task and stack objects, not copies, into the recreated
        // activity. The parent's retained object rides along in superNonConfigurationInstance.
        TaskActivity_.NonConfigurationInstancesHolder _nonConfigurationInstancesHolder = new TaskActivity_.NonConfigurationInstancesHolder();
        _nonConfigurationInstancesHolder.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        _nonConfigurationInstancesHolder.mTasks = mTasks;
        _nonConfigurationInstancesHolder.mTasksWithChildren = mTasksWithChildren;
        _nonConfigurationInstancesHolder.mTaskThatIsViewed = mTaskThatIsViewed;
        _nonConfigurationInstancesHolder.mStack = mStack;
        return _nonConfigurationInstancesHolder;
    }

    private void injectExtras_() {
        // With no extras at all, every injected field keeps its current value.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(TaskActivity_.TASK_ID_EXTRA)) {
                // Only keys that are present are assigned. A key stored with a type other than
                // Long makes this cast throw a ClassCastException.
                this.taskId = ((Long) extras_.getSerializable(TaskActivity_.TASK_ID_EXTRA));
            }
            if (extras_.containsKey(TaskActivity_.CREATE_WITH_TARGET_OBJ_ID_EXTRA)) {
                this.createWithTargetObjId = ((Integer) extras_.getSerializable(TaskActivity_.CREATE_WITH_TARGET_OBJ_ID_EXTRA));
            }
            if (extras_.containsKey(TaskActivity_.CREATE_WITH_TARGET_OBJ_NAME_EXTRA)) {
                this.createWithTargetObjName = extras_.getString(TaskActivity_.CREATE_WITH_TARGET_OBJ_NAME_EXTRA);
            }
            if (extras_.containsKey(TaskActivity_.OPEN_IN_EDIT_EXTRA)) {
                this.openInEdit = extras_.getBoolean(TaskActivity_.OPEN_IN_EDIT_EXTRA);
            }
            if (extras_.containsKey(TaskActivity_.M_TASK_EXTRA)) {
                // Read with getParcelable, which matches the Parcelable cast used by
                // IntentBuilder_.mTask.
                this.mTask = ((Task) extras_.getParcelable(TaskActivity_.M_TASK_EXTRA));
            }
            if (extras_.containsKey(TaskActivity_.PHOTO_EXTRA)) {
                this.photo = extras_.getBoolean(TaskActivity_.PHOTO_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-injects extras whenever the Intent is replaced. Keys missing from the new Intent
        // leave the values taken from the old one in place.
        injectExtras_();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mScannedTaskId goes into the bundle, so it also survives process death. The task
        // lists survive only configuration changes, through the retained holder.
        outState.putLong("mScannedTaskId", this.mScannedTaskId);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // getLong yields 0 if the key is absent from a non-null bundle.
        this.mScannedTaskId = savedInstanceState.getLong("mScannedTaskId");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11113 is handled; any other code gets just the parent's handling.
        switch (requestCode) {
            case 11113:
                Bundle bundle;
                // A null Intent or null extras both become an empty Bundle. In that case getLong
                // returns 0, and onStatusChange receives resultCode together with task id 0.
                if (data!= null) {
                    if (data.getExtras()!= null) {
                        bundle = data.getExtras();
                    } else {
                        bundle = new Bundle();
                    }
                } else {
                    bundle = new Bundle();
                }
                onStatusChange(resultCode, bundle.getLong("taskId"));
                break;
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs after each content-view change, not just once.
        this.init();
    }

    @Override
    void showHyperionWifiNeeded() {
        // Always posts, even when already on the main thread. The parent method therefore runs
        // after the current call returns, not inside it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskActivity_.super.showHyperionWifiNeeded();
            }

        }, 0);
    }

    @Override
    void setWindowTitle(final CharSequence pTitle) {
        // On the main thread the parent method runs at once and in order; from any other thread it
        // is posted with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.setWindowTitle(pTitle);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.setWindowTitle(pTitle);
                }

            }, 0);
        }
    }

    @Override
    void setTasks(final List<Task> pTasks, final List<Task> pTasksWithChildren, final int pPosition, final int pY) {
        // Always posted with a 500 ms delay, even from the main thread. Code that reads the task
        // list right after calling setTasks therefore still sees the old data.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskActivity_.super.setTasks(pTasks, pTasksWithChildren, pPosition, pY);
            }

        }, 500);
    }

    @Override
    void showError(final String message) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showError(message);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.showError(message);
                }

            }, 0);
        }
    }

    @Override
    void progress(final boolean pShow) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.progress(pShow);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.progress(pShow);
                }

            }, 0);
        }
    }

    @Override
    void openSubtasks(final Task pTask) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openSubtasks(pTask);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.openSubtasks(pTask);
                }

            }, 0);
        }
    }

    @Override
    void openSubtasks(final Long pTask) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openSubtasks(pTask);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.openSubtasks(pTask);
                }

            }, 0);
        }
    }

    @Override
    void showLockBoxMenu(final List<Spanned> items) {
        // Like setTasks, this is always posted instead of running inline, but with a delay of 0.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskActivity_.super.showLockBoxMenu(items);
            }

        }, 0);
    }

    @Override
    void addSubTask(final Task pTask) {
        // Always posted, so a sub-task added from the main thread appears only after the current
        // call returns.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskActivity_.super.addSubTask(pTask);
            }

        }, 0);
    }

    @Override
    void applyFilter(final List<Task> pFiltered) {
        // Always posted; this is the UI half of filterWithObjects, which runs on the background
        // executor.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                TaskActivity_.super.applyFilter(pFiltered);
            }

        }, 0);
    }

    @Override
    void showToast() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showToast();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.showToast();
                }

            }, 0);
        }
    }

    @Override
    void doFinish() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.doFinish();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.doFinish();
                }

            }, 0);
        }
    }

    @Override
    void showTaskObjects(final Set<Task> pTasks) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showTaskObjects(pTasks);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.showTaskObjects(pTasks);
                }

            }, 0);
        }
    }

    @Override
    public void openDetails(final Task pTaskId, final boolean pOpenPhoto) {
        // Both openDetails overloads, by Task and by Long id, follow the same rule: run directly
        // on the main thread, otherwise post.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openDetails(pTaskId, pOpenPhoto);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.openDetails(pTaskId, pOpenPhoto);
                }

            }, 0);
        }
    }

    @Override
    public void openDetails(final Long pTaskId, final boolean pOpenPhoto) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openDetails(pTaskId, pOpenPhoto);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    TaskActivity_.super.openDetails(pTaskId, pOpenPhoto);
                }

            }, 0);
        }
    }

    @Override
    void delayedProgressOff() {
        // Runs on a background thread after a 2000 ms delay. Callers return at once, and the
        // parent method runs about two seconds later.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.delayedProgressOff();
                } catch (Throwable e) {
                    // A failure on the pool thread is passed to the default uncaught-exception
                    // handler rather than being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void load() {
        // The only background task here with a non-empty id, "LOAD_TASKS_TASK_ID", so it alone can
        // be told apart in the executor by that id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("LOAD_TASKS_TASK_ID", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.load();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void deleteTasks(final List<Task> pTasks) {
        // Deletion runs off the main thread; callers must not expect the tasks to be gone when
        // this method returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.deleteTasks(pTasks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void openLockBoxMenu(final Task pTask) {
        // Runs in the background and then presumably hands its result to showLockBoxMenu, which
        // posts back to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.openLockBoxMenu(pTask);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void filterWithObjects(final Set<MapObject> pSelected) {
        // Runs on the background executor; the filtered list presumably returns through
        // applyFilter on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.filterWithObjects(pSelected);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    void loadAndShow(final Set<Task> mTasks) {
        // The parameter mTasks hides the inherited field of the same name; it is the parameter
        // that is forwarded.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TaskActivity_.super.loadAndShow(mTasks);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Holds what onRetainCustomNonConfigurationInstance packs and init_ unpacks. Each field
     * mirrors a TaskActivity field of the same name.
     */
    private static class NonConfigurationInstancesHolder {

        public List<Task> mTasks;
        public List<Task> mTasksWithChildren;
        public Task mTaskThatIsViewed;
        public Stack<TaskActivity.StackInfo> mStack;
        /**
         * Holds the parent's own retained object, which getLastCustomNonConfigurationInstance
         * returns to callers.
         */
        public Object superNonConfigurationInstance;

    }

    /**
     * Fluent builder for an Intent that targets TaskActivity_, with one setter for each extra key.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<TaskActivity_.IntentBuilder_> {

        /**
         * At most one of these fields is set, depending on the constructor used; startForResult
         * picks its launch path from them.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TaskActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), TaskActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TaskActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Order of preference: support fragment, then framework fragment, then Activity, then
            // a plain Context. Only the first three deliver a result; the last ignores
            // requestCode. The support-fragment path does not pass lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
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
            // Returned on every path, so callers can chain what follows the start, such as a
            // transition.
            return new PostActivityStarter(context);
        }

        public TaskActivity_.IntentBuilder_ taskId(Long taskId) {
            // Stored as a boxed Long, which matches the Serializable-to-Long cast in
            // injectExtras_.
            return super.extra(TaskActivity_.TASK_ID_EXTRA, taskId);
        }

        public TaskActivity_.IntentBuilder_ createWithTargetObjId(Integer createWithTargetObjId) {
            // Stored as an Integer, which is read back with an Integer cast.
            return super.extra(TaskActivity_.CREATE_WITH_TARGET_OBJ_ID_EXTRA, createWithTargetObjId);
        }

        public TaskActivity_.IntentBuilder_ createWithTargetObjName(String createWithTargetObjName) {
            return super.extra(TaskActivity_.CREATE_WITH_TARGET_OBJ_NAME_EXTRA, createWithTargetObjName);
        }

        public TaskActivity_.IntentBuilder_ openInEdit(boolean openInEdit) {
            // A primitive boolean, read back with getBoolean.
            return super.extra(TaskActivity_.OPEN_IN_EDIT_EXTRA, openInEdit);
        }

        public TaskActivity_.IntentBuilder_ mTask(Task mTask) {
            // The cast requires Task to implement Parcelable; a Task that does not throws a
            // ClassCastException here.
            return super.extra(TaskActivity_.M_TASK_EXTRA, ((Parcelable) mTask));
        }

        public TaskActivity_.IntentBuilder_ photo(boolean photo) {
            return super.extra(TaskActivity_.PHOTO_EXTRA, photo);
        }

    }

}

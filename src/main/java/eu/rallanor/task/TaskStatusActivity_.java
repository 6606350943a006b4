/*
 * Subclass of TaskStatusActivity that intents target: it creates the bean fields, copies intent
 * extras into the annotated fields, requests the no-title window feature and routes request code
 * 4200 to the result handler. Its onCreate runs init_ before the parent onCreate, so beans, extras
 * and mTask are ready when the status change starts. The nested IntentBuilder_ stores each extra
 * under the same keys that injectExtras_ reads, and starts the activity from a context, a platform
 * fragment or a support fragment. setIntent reruns extra injection, which also reloads the task.
 */
package eu.rallanor.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import eu.rallanor.access.UserRoles_;
import eu.rallanor.attributes.TableManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TaskStatusActivity_
    extends TaskStatusActivity
    implements HasViews
{

    /**
     * Extra keys; IntentBuilder_ writes these same strings as literals and injectExtras_ reads
     * them, so both sides must change together.
     */
    public static final String CASCADE_EXTRA = "cascade";
    public static final String DONT_ASK_EXTRA = "dontAsk";
    public static final String DO_NOTIFY_EXTRA = "doNotify";
    public static final String LATRAPS_DONT_ADD_CHILD_EXTRA = "latrapsDontAddChild";
    public static final String NEXT_TASK_EXTRA = "nextTask";
    public static final String NOTIFY_AUTO_STATUS_CHANGE_EXTRA = "notifyAutoStatusChange";
    public static final String STATUS_EXTRA = "status";
    public static final String TASK_ID_EXTRA = "taskId";
    public static final String WAIT_FOR_RESULT_EXTRA = "waitForResult";
    /**
     * Made the current notifier only during onCreate, and fired after every setContentView
     * overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier for the span of onCreate and restores the previous one
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must precede super.onCreate, because the parent's onCreate uses the beans, extras and
        // mTask that init_ prepares.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Casts to whatever view type the caller expects; a mismatch surfaces as ClassCastException at
     * the caller's assignment.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        mTaskDataSource = TaskDataSource_.getInstance_(this);
        // TaskStatusManager_.getInstance_ returns a new instance, so this activity gets its own
        // status manager.
        mTaskStatusManager = TaskStatusManager_.getInstance_(this);
        mTableManager = TableManager_.getInstance_(this);
        mEventBus = EventBusProxy_.getInstance_(this);
        mUserRoles = UserRoles_.getInstance_(this);
        injectExtras_();
        // A window feature has to be requested before any content is set, which holds because
        // init_ runs ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tells registered listeners that the views changed; the other two overloads do the same.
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
     * Entry points for launching; the fragment variants let the result come back to that fragment.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        // Only keys present in the extras overwrite fields, so missing ones keep their defaults
        // (0, false, null) or the value from an earlier injection.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(TASK_ID_EXTRA)) {
                taskId = extras_.getLong(TASK_ID_EXTRA);
            }
            if (extras_.containsKey(STATUS_EXTRA)) {
                status = extras_.getInt(STATUS_EXTRA);
            }
            if (extras_.containsKey(CASCADE_EXTRA)) {
                cascade = extras_.getBoolean(CASCADE_EXTRA);
            }
            if (extras_.containsKey(DONT_ASK_EXTRA)) {
                dontAsk = extras_.getBoolean(DONT_ASK_EXTRA);
            }
            if (extras_.containsKey(LATRAPS_DONT_ADD_CHILD_EXTRA)) {
                latrapsDontAddChild = extras_.getBoolean(LATRAPS_DONT_ADD_CHILD_EXTRA);
            }
            if (extras_.containsKey(DO_NOTIFY_EXTRA)) {
                doNotify = extras_.getBoolean(DO_NOTIFY_EXTRA);
            }
            if (extras_.containsKey(WAIT_FOR_RESULT_EXTRA)) {
                waitForResult = extras_.getBoolean(WAIT_FOR_RESULT_EXTRA);
            }
            if (extras_.containsKey(NEXT_TASK_EXTRA)) {
                // Read back as a Parcelable and cast, matching how nextTask() stores it.
                nextTask = ((Task) extras_.getParcelable(NEXT_TASK_EXTRA));
            }
            if (extras_.containsKey(NOTIFY_AUTO_STATUS_CHANGE_EXTRA)) {
                notifyAutoStatusChange = extras_.getBoolean(NOTIFY_AUTO_STATUS_CHANGE_EXTRA);
            }
        }
        // Runs even when there are no extras, in which case mTask is looked up with taskId 0.
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent reinjects extras and reloads mTask through afterExtras, but starts no new
        // status change; that happens only in onCreate.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4200 is dispatched; other codes reach just the parent implementation.
        switch (requestCode) {
            case 4200:
                this.finishGeneralTaskOrStartNewChippingTask(resultCode, data);
                break;
        }
    }

    /**
     * Fluent builder: each extra method returns the builder, and start or startForResult then
     * launches TaskStatusActivity_.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TaskStatusActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), TaskStatusActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TaskStatusActivity_.class);
            fragmentSupport_ = fragment;
        }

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

        /**
         * These literals match the *_EXTRA constants that injectExtras_ reads.
         */
        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ taskId(long taskId) {
            return super.extra("taskId", taskId);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ status(int status) {
            return super.extra("status", status);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ cascade(boolean cascade) {
            return super.extra("cascade", cascade);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ dontAsk(boolean dontAsk) {
            return super.extra("dontAsk", dontAsk);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ latrapsDontAddChild(boolean latrapsDontAddChild) {
            return super.extra("latrapsDontAddChild", latrapsDontAddChild);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ doNotify(boolean doNotify) {
            return super.extra("doNotify", doNotify);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ waitForResult(boolean waitForResult) {
            return super.extra("waitForResult", waitForResult);
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ nextTask(Task nextTask) {
            // The cast picks the Parcelable overload of extra, matching getParcelable on the
            // reading side.
            return super.extra("nextTask", ((Parcelable) nextTask));
        }

        public eu.rallanor.task.TaskStatusActivity_.IntentBuilder_ notifyAutoStatusChange(boolean notifyAutoStatusChange) {
            return super.extra("notifyAutoStatusChange", notifyAutoStatusChange);
        }

    }

}

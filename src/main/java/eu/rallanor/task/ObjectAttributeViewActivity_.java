/*
 * Extends ObjectAttributeViewActivity to inject its collaborators and intent extras, bind layout
 * views and click handlers, keep a few fields across recreation, and move selected methods onto
 * the UI thread or a background thread. In onCreate, this activity's notifier is swapped in so
 * that init_ registers this activity as a view listener. init_ then fills the beans, reads the
 * extras, restores saved state and calls init(), and only then does the base onCreate run. Setting
 * the layout fires onViewChanged, which assigns the view fields and wires the buttons.
 * IntentBuilder_ writes extras under the same keys that injectExtras_ reads back.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager_;
import eu.rallanor.access.UserRoles_;
import eu.rallanor.attributes.AttributeView;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.MapPostDataLoader_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ObjectAttributeViewActivity_
    extends ObjectAttributeViewActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys read by injectExtras_; the IntentBuilder_ setters use the same literal strings,
     * so any key change must be made in both places.
     */
    public static final String ATTRIBUTES_EXTRA = "attributes";
    public static final String EDITING_OBJECT_EXTRA = "editingObject";
    public static final String INVOKE_CALLBACK_EXTRA = "invokeCallback";
    public static final String OBJECT_VIEW_EXTRA = "objectView";
    public static final String TASK_ID_EXTRA = "taskId";
    /**
     * Owned by this activity: it holds the listeners registered during init_ and notifies them
     * each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener in init_ attaches to it;
        // the previous notifier is put back right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate, so beans, extras, restored fields and init() are already
        // in place when the base class starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers notifyViewChanged and so onViewChanged; view fields such as
        // mName and mView stay unset until this point.
        setContentView(R.layout.object_create_edit);
    }

    @Override
    public<T
        extends View>
        T internalFindViewById(int id) {
        // Unchecked cast: a caller expecting the wrong view type gets a ClassCastException at its
        // own assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * Order matters: beans first, then extras, then saved state, and init() last, so init() sees
     * all injected values.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        mDataSource = TaskDataSource_.getInstance_(this);
        mTaskManager = TaskManager_.getInstance_(this);
        mTemplate = TaskTemplateGenerator_.getInstance_(this);
        mStatusChangeDialogManager = StatusChangeDialogManager_.getInstance_(this);
        mAccessManager = AccessManager_.getInstance_(this);
        mLoader = MapPostDataLoader_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mUsersAndRoles = UserRoles_.getInstance_(this);
        injectExtras_();
        restoreSavedInstanceState_(savedInstanceState);
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies, so swapping the layout re-runs onViewChanged and
        // refreshes every bound field against the new views.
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
     * Entry points for building the launch intent; the Fragment variants let results come back to
     * the fragment.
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

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field stays null when its id is missing from the current layout; each listener below
        // is set only after a null check.
        mView = ((AttributeView) hasViews.internalFindViewById(R.id.task_attributes_obj));
        par = ((TableLayout) hasViews.internalFindViewById(R.id.scrollviewpar));
        mName = ((EditText) hasViews.internalFindViewById(R.id.object_name));
        mDelBtn = ((ImageView) hasViews.internalFindViewById(R.id.deleteBtn));
        mSaveObjBtn = ((ImageView) hasViews.internalFindViewById(R.id.saveObjBtn));
        // These views are used only to attach listeners and are not kept in fields.
        View view_saveObjBtn2 = hasViews.internalFindViewById(R.id.saveObjBtn2);
        View view_closeObjEdit = hasViews.internalFindViewById(R.id.closeObjEdit);
        View view_closeObjEdit2 = hasViews.internalFindViewById(R.id.closeObjEdit2);
        View view_picturesBtn = hasViews.internalFindViewById(R.id.picturesBtn);
        View view_picturesAddBtn = hasViews.internalFindViewById(R.id.picturesAddBtn);
        if (mSaveObjBtn!= null) {
            mSaveObjBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onSaveClick();
                }
            }
            );
        }
        // The second save button and the second close button call the same handlers as the first
        // ones.
        if (view_saveObjBtn2!= null) {
            view_saveObjBtn2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onSaveClick();
                }
            }
            );
        }
        if (view_closeObjEdit!= null) {
            view_closeObjEdit.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onCloseClick();
                }
            }
            );
        }
        if (view_closeObjEdit2!= null) {
            view_closeObjEdit2.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onCloseClick();
                }
            }
            );
        }
        if (view_picturesBtn!= null) {
            view_picturesBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onPicturesClick();
                }
            }
            );
        }
        if (mDelBtn!= null) {
            mDelBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onDeleteClick();
                }
            }
            );
        }
        if (view_picturesAddBtn!= null) {
            view_picturesAddBtn.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ObjectAttributeViewActivity_.this.onPictureAddClick();
                }
            }
            );
        }
    }

    /**
     * Only keys present in the extras overwrite fields; absent keys, or a null extras bundle,
     * leave the current values as they are.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(TASK_ID_EXTRA)) {
                taskId = extras_.getLong(TASK_ID_EXTRA);
            }
            if (extras_.containsKey(OBJECT_VIEW_EXTRA)) {
                objectView = extras_.getBoolean(OBJECT_VIEW_EXTRA);
            }
            if (extras_.containsKey(EDITING_OBJECT_EXTRA)) {
                editingObject = extras_.getBoolean(EDITING_OBJECT_EXTRA);
            }
            if (extras_.containsKey(ATTRIBUTES_EXTRA)) {
                attributes = extras_.getStringArray(ATTRIBUTES_EXTRA);
            }
            if (extras_.containsKey(INVOKE_CALLBACK_EXTRA)) {
                invokeCallback = extras_.getBoolean(INVOKE_CALLBACK_EXTRA);
            }
        }
    }

    /**
     * A replacement intent re-runs injection, so its extras override earlier values, but keys it
     * lacks do not reset them.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Only mDialogShown, tt and oo survive recreation; restoreSavedInstanceState_ reads them back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mDialogShown", mDialogShown);
        outState.putParcelable("tt", tt);
        outState.putParcelable("oo", oo);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so the three fields keep their defaults.
        if (savedInstanceState == null) {
            return ;
        }
        mDialogShown = savedInstanceState.getBoolean("mDialogShown");
        // getParcelable returns null when the key is absent, so tt and oo may be null after
        // restoring.
        tt = ((Task) savedInstanceState.getParcelable("tt"));
        oo = ((ObjectNew) savedInstanceState.getParcelable("oo"));
    }

    @Override
    void showDialog() {
        // The base showDialog is handed to the UI-thread executor with no delay, so callers on
        // other threads can use it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ObjectAttributeViewActivity_.super.showDialog();
            }
        }
        , 0L);
    }

    @Override
    public void saveObject(final ObjectNew obj) {
        // Returns at once while the base saveObject runs on a background thread; callers get no
        // result and cannot catch its failures.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ObjectAttributeViewActivity_.super.saveObject(obj);
                } catch (Throwable e) {
                    // A failure is passed to the default uncaught-exception handler rather than
                    // swallowed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void getObjectGroups() {
        // Same background pattern: the base getObjectGroups runs off the calling thread, and
        // errors go to the default handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ObjectAttributeViewActivity_.super.getObjectGroups();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void deleteCreatedObject() {
        // The base deleteCreatedObject runs in the background, and this call returns before the
        // deletion finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ObjectAttributeViewActivity_.super.deleteCreatedObject();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    void closeAfterDelete() {
        // The base closeAfterDelete also runs on a background thread, not on the caller's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ObjectAttributeViewActivity_.super.closeAfterDelete();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    /**
     * Collects extras on an intent aimed at this activity and decides how it is launched.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * At most one of these two fields is set, chosen by the constructor, and it decides which
         * launch path startForResult takes.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ObjectAttributeViewActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ObjectAttributeViewActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ObjectAttributeViewActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Launch priority is support fragment, then platform fragment, then Activity context; a
         * context that is not an Activity falls back to plain startActivity, so requestCode is
         * dropped and no result returns.
         */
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
            // Returned on every path, wrapping the builder's context.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores its value under the key injectExtras_ reads, for example taskId(7) is
         * read back as taskId = 7.
         */
        public IntentBuilder_ taskId(long taskId) {
            return super.extra("taskId", taskId);
        }

        public IntentBuilder_ objectView(boolean objectView) {
            return super.extra("objectView", objectView);
        }

        public IntentBuilder_ editingObject(boolean editingObject) {
            return super.extra("editingObject", editingObject);
        }

        public IntentBuilder_ attributes(String[] attributes) {
            return super.extra("attributes", attributes);
        }

        public IntentBuilder_ invokeCallback(boolean invokeCallback) {
            return super.extra("invokeCallback", invokeCallback);
        }

    }

}

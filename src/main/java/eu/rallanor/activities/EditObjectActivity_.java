/*
 * Wires the edit-object screen around EditObjectActivity using AndroidAnnotations helpers.
 * onCreate looks up the singletons and restores saved values before the superclass creates.
 * Setting the add_object_info layout then fires onViewChanged, which binds every view field,
 * attaches the click handlers and finally calls init(). Saved-state keys and a retained holder
 * carry the extra values, group id, image path and loaded object groups across recreation.
 * Selected superclass methods are rerouted so their results run on the main thread and loading
 * work runs on the background executor, and IntentBuilder_ starts the screen from a context or
 * either kind of fragment.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.R;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.filebrowser.adapter.FileListAdapter_;
import eu.rallanor.groups.GroupDataSource_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.objects.MapObjectDataSource_;
import eu.rallanor.utils.FileLoader_;

import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EditObjectActivity_
    extends EditObjectActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier; onViewChanged reaches only listeners registered on it while it was
     * the current notifier during onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that init_'s listener registration lands on
        // this activity's own notifier. The previous one is restored once super.onCreate returns,
        // and the layout is set last, so view binding and init() happen after the superclass has
        // created.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.add_object_info);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the view type comes from the caller's assignment target, so a field of
        // the wrong widget type fails with a ClassCastException where it is bound.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Reads the raw holder from the superclass, bypassing the unwrapping override below, so
        // objectGroups kept by onRetainNonConfigurationInstance survive a configuration change; on
        // a first start the holder is null and objectGroups keeps its default.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder != null) {
            objectGroups = holder.objectGroups;
        }
        // Collaborators are looked up here, before super.onCreate and the later init() call run.
        mApp = MapPostApplication_.getInstance();
        mMapObjectDataSource = MapObjectDataSource_.getInstance_(this);
        mFileManager = FileManager_.getInstance_(this);
        mFileLoader = FileLoader_.getInstance_(this);
        mGroupDataSource = GroupDataSource_.getInstance_(this);
        mImageAdapter = FileListAdapter_.getInstance_(this);
        // Saved values overwrite the defaults only when a bundle exists, that is, on recreation.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies the listener, so the fields are rebound and
        // init() runs again whenever the content view is replaced.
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
     * Callers write intent(ctx).start() or startForResult(code), which builds an Intent aimed at
     * this subclass so the bindings above are applied.
     */
    public static EditObjectActivity_
        .IntentBuilder_ intent(Context context) {
        return new EditObjectActivity_
            .IntentBuilder_(context);
    }

    public static EditObjectActivity_
        .IntentBuilder_ intent(Fragment fragment) {
        return new EditObjectActivity_
            .IntentBuilder_(fragment);
    }

    public static EditObjectActivity_
        .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new EditObjectActivity_
            .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks that id; the field then stays null and the
        // matching listener below is skipped.
        latitudeTextView = hasViews.internalFindViewById(R.id.lat);
        longitudeTextView = hasViews.internalFindViewById(R.id.lon);
        xTextView = hasViews.internalFindViewById(R.id.x);
        yTextView = hasViews.internalFindViewById(R.id.y);
        extraFields = hasViews.internalFindViewById(R.id.extras);
        extrasWrapper = hasViews.internalFindViewById(R.id.extras_wrapper);
        groupNameTextView = hasViews.internalFindViewById(R.id.group_name);
        groupNameSpinner = hasViews.internalFindViewById(R.id.select_group);
        nameEditText = hasViews.internalFindViewById(R.id.name);
        mImageList = hasViews.internalFindViewById(R.id.image_list);
        mImageListProgress = hasViews.internalFindViewById(R.id.image_list_progress);
        mSaveButton = hasViews.internalFindViewById(R.id.save);
        mCancelButton = hasViews.internalFindViewById(R.id.cancel);
        View view_browse_button = hasViews.internalFindViewById(R.id.browse_button);
        View view_take_picture = hasViews.internalFindViewById(R.id.take_picture);
        if (view_browse_button!= null) {
            view_browse_button.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditObjectActivity_.this.browse();
                }

            }
            );
        }
        if (view_take_picture!= null) {
            view_take_picture.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditObjectActivity_.this.takePicture();
                }

            }
            );
        }
        if (mCancelButton!= null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditObjectActivity_.this.cancel();
                }

            }
            );
        }
        if (mSaveButton!= null) {
            mSaveButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    EditObjectActivity_.this.onSaveClick();
                }

            }
            );
        }
        if (mImageList!= null) {
            mImageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item at the clicked position is cast to String and passed on, so
                    // the image list's adapter must hold strings.
                    EditObjectActivity_.this.onImageClick(((String) parent.getAdapter().getItem(position)));
                }

            }
            );
        }
        // Called only after every field and listener above is bound.
        init();
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Unwraps the holder so callers get only the object the superclass retained; returns null
        // on a fresh start.
        NonConfigurationInstancesHolder holder = ((NonConfigurationInstancesHolder) super.getLastNonConfigurationInstance());
        if (holder == null) {
            return null;
        }
        return holder.superNonConfigurationInstance;
    }

    @Override
    public NonConfigurationInstancesHolder onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder holder = new NonConfigurationInstancesHolder();
        // Keeps the superclass's own retained object next to objectGroups;
        // getLastNonConfigurationInstance hands back the first and init_ reads the second.
        holder.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        holder.objectGroups = objectGroups;
        return holder;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in restoreSavedInstanceState_; mExtraValues travels
        // as a Serializable HashMap.
        savedInstanceState.putSerializable("mExtraValues", mExtraValues);
        savedInstanceState.putInt("mGroupId", mGroupId);
        savedInstanceState.putString("imagePath", imagePath);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        mExtraValues = ((HashMap<String, String> ) savedInstanceState.getSerializable("mExtraValues"));
        // Bundle.getInt gives 0 when the key is absent.
        mGroupId = savedInstanceState.getInt("mGroupId");
        imagePath = savedInstanceState.getString("imagePath");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 1234 and 1337 are routed, to the browser and photo handlers
        // respectively, and each receives just the result code, not the Intent data; any other
        // code gets only the super call.
        switch (requestCode) {
            case 1234 :
                onBrowserResult(resultCode);
                break;
            case 1337 :
                onPhotoResult(resultCode);
                break;
        }
    }

    @Override
    void error() {
        // Posts the superclass's error() to the main thread so it can be called from any thread
        // and still touch views.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditObjectActivity_.super.error();
            }
        }, 0);
    }

    @Override
    void filesDownloaded(final List<String> pFiles) {
        // pFiles is final so the posted Runnable can capture it for the superclass call on the
        // main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditObjectActivity_.super.filesDownloaded(pFiles);
            }
        }, 0);
    }

    @Override
    void getObjectGroupsResult() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EditObjectActivity_.super.getObjectGroupsResult();
            }
        }, 0);
    }

    @Override
    void downloadThumbnails() {
        // Runs the superclass download off the main thread; any Throwable is handed to the default
        // uncaught-exception handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    EditObjectActivity_.super.downloadThumbnails();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void getObjectGroups() {
        // Same background routing for loading the object groups; getObjectGroupsResult, rerouted
        // above, runs on the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    EditObjectActivity_.super.getObjectGroups();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Holds what survives a configuration change: the loaded groups plus whatever the superclass
     * retains itself.
     */
    private static class NonConfigurationInstancesHolder {

        public List<ObjectGroup> objectGroups;
        public Object superNonConfigurationInstance;

    }

    /**
     * The fragment constructors use the fragment's activity as context and remember the fragment
     * so the result is delivered to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EditObjectActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, EditObjectActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), EditObjectActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), EditObjectActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter in order: support fragment, platform fragment, then an Activity
            // context; any other context uses startActivity, so requestCode is dropped and no
            // result comes back.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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

    }

}

/*
 * Activity that shows a form for creating or editing a map object, then saves or deletes it
 * through MapPostDataLoader. init starts getObjectGroups on a background thread. It loads the
 * user's object groups, then fetches the object being edited or creates a new one at the cached
 * object's point, and queues showDialog on the UI thread to pick the object's group and build the
 * attribute view. The object is kept in oo, which is updated from the form on pause so it survives
 * recreation. Saving finishes the activity and posts an event; closing, going back or dismissing
 * deletes a new object that was not saved.
 */
package eu.rallanor.task;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import eu.rallanor.R;
import eu.rallanor.access.AccessManager;
import eu.rallanor.access.UserRoles;
import eu.rallanor.attributes.AttributeView;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectGroupNew;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.events.ShowObjectDeletedEvent;
import eu.rallanor.events.ShowObjectSavedEvent;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.fragments.ObjectPhotoAct_;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.ObjectCache;

import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.object_create_edit)
public class ObjectAttributeViewActivity extends FragmentActivity implements DialogInterface.OnDismissListener {
    public static final String STATUS_CHANGE_CALLBACK = "StatusChangeCallback";
    private static final String TAG = "ObjectAttributeViewAct";
    private static final Configuration CROUTON_CONFIG = new Configuration.Builder().setDuration(3000).build();

    Crouton mSynchronizationCrouton;

    @Bean
    TaskTemplateGenerator mTemplate;

    @Extra
    String[] attributes;

    @Extra
    boolean invokeCallback;

    @Extra
    boolean objectView = false;

    @Bean
    MapPostDataLoader mLoader;

    @Bean
    TaskDataSource mDataSource;

    @Bean
    UserManager mUserManager;

    @InstanceState
    boolean mDialogShown = false;

    @ViewById(R.id.scrollviewpar)
    TableLayout par;

    @ViewById(R.id.saveObjBtn)
    ImageView mSaveObjBtn;

    @ViewById(R.id.deleteBtn)
    ImageView mDelBtn;

    @ViewById(R.id.object_name)
    EditText mName;

    @Bean
    AccessManager mAccessManager;

    @ViewById(R.id.task_attributes_obj)
    AttributeView mView;

    @Bean
    StatusChangeDialogManager mStatusChangeDialogManager;

    @Bean
    TaskManager mTaskManager;

    @Bean
    UserRoles mUsersAndRoles;

    @Extra
    long taskId;

    @InstanceState
    Task tt;



    @InstanceState
    ObjectNew oo;

    /**
     * Filled on the background thread and read by showDialog, which runs only after a successful
     * load.
     */
    List<ObjectGroupNew> groups;
    List<ObjectGroup> objectGroups = Lists.newArrayList();

    /**
     * Set only after a successful save, so the close, back and dismiss paths stop deleting the new
     * object.
     */
    private boolean newObjectSaved = false;
    /**
     * Taken from ObjectCache under "KEY_EDIT_OBJECT"; it supplies the id to edit, or the point and
     * group for a new object.
     */
    MapObject deprecatedCreateEditObj;

    @Extra
    boolean editingObject = false;

    @AfterInject
    void init() {
        // The flag is saved instance state, so the objects are loaded and the dialog is built only
        // once per activity instance unless onCreate resets it, as it does after recreation.
        if (!mDialogShown) {
            // Loading runs in the background and shows the dialog when it has loaded.
            getObjectGroups();
            mDialogShown = true;
        }
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        // After recreation the dialog is rebuilt; getObjectGroups keeps the restored object.
        if (instanceState != null) {
            mDialogShown = false;
            init();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captures edits, including the name field, so they are kept in instance state when the
        // activity is recreated. Before the form is built, the loaded or restored object is kept.
        if (mView.getEditObject() != null) {
            oo = mView.getEditObject();
            oo.Name = mName.getText().toString();
        }
    }

    @Background
    public void saveObject(ObjectNew objectSave) {

        try {
            // finish is called before the event is posted. If the save throws, the exception is
            // dropped, the flag stays false and the activity stays open.
            mLoader.saveObjNew(objectSave);
            newObjectSaved = true;
            finish();
            if (!editingObject) {
                // For a new object, the event carries the saved object and the cached object's
                // group.
                EventBus.getDefault().post(new ShowObjectSavedEvent(objectSave, deprecatedCreateEditObj.getGroup()));
            } else {
                EventBus.getDefault().post(new ShowObjectSavedEvent(null, null));
            }
        } catch (Exception e) {

        }
    }

    @Background
    public void getObjectGroups() {
        objectGroups.clear();
        try {
            final User user = mUserManager.getLoggedInUser();
            // The client id and user id are both passed as strings.
            groups = mLoader.getObjectGroupsNew(user.getClientId().toString(), String.valueOf(user.getId())).groups;

            deprecatedCreateEditObj = (MapObject) ObjectCache.getInstance().getObject("KEY_EDIT_OBJECT");
            // Editing loads the existing object; otherwise a new object is created at the cached
            // object's point, in its group or else the first loaded group. An object restored
            // after recreation is kept.
            if (editingObject && oo == null) {
                oo = mLoader.getObjNew(deprecatedCreateEditObj.id);
            } else if (oo == null) {
                // An empty group list throws here and is caught below, so no form is built. For
                // example, if the first group has id "3" and the cached object's group is "7", the
                // object is created in group 7.
                int grp = Integer.parseInt(groups.get(0).id);
                if (deprecatedCreateEditObj.getGroup() != null) grp = Integer.valueOf(deprecatedCreateEditObj.getGroup().id);
                oo = mLoader.createObjNew(grp, deprecatedCreateEditObj.getPoint().getLongitude(), deprecatedCreateEditObj.getPoint().getLatitude());
            }
            // Shown only on success; a failed load builds no dialog.
            showDialog();
        } catch (Exception ex) {
            Log.e(TAG, "Did not get groups.", ex);
        }
    }

    @UiThread(propagation = UiThread.Propagation.ENQUEUE)
    void showDialog() {
        if (editingObject) {
            // The button shows only with the "object/delete" right; when not editing, it keeps the
            // visibility set in the layout.
            mDelBtn.setVisibility(mAccessManager.can("object/delete")?View.VISIBLE:View.GONE);
        }
        if (oo != null && oo.Name != null) {
            mName.setText(oo.Name.toString());
        }
        try {
            // If sorting fails, only a message is logged and the groups keep their loaded order.
            Collections.sort(groups, new ObjectGroupNew.GroupNameComparator());
        } catch (Exception ex) {
            Log.v("TEST", ex.getMessage());
        }

        // The group is matched by string id. If none matches, the first group after sorting is
        // used, so the form always gets a group.
        String gID = oo.GroupID.toString();
        ObjectGroupNew grp = null;
        for (ObjectGroupNew ogn : groups) {
            if (ogn.id.equals(gID)) {
                grp = ogn;
            }
        }
        if (grp == null) {
            grp = groups.get(0);
        }

        // Parameters must be set before buildAttributes, which builds the rows from this group and
        // object.
        mView.setParameters(grp, oo);
        if (attributes == null) {
            attributes = new String[0];
        }

        mView.buildAttributes();
    }

    @Background
    public void deleteCreatedObject() {
        // Deletes the object shown in the form by its ID; any failure is ignored, and the calling
        // paths finish the activity anyway.
        ObjectNew object = mView.getEditObject();
        try {
            mLoader.deleteObjNew(object.ID.toString());
        } catch (Exception ex) {

        }
    }

    @Click({R.id.saveBtn, R.id.saveObjBtn})
    void onSaveClick() {
        ObjectNew object = mView.getEditObject();
        // Nothing to save before the form is built.
        if (object == null) {
            return;
        }
        object.Name = mName.getText().toString();
        saveObject(object);
        Log.v("Test", "test");
    }

    @Click({R.id.closeBtn, R.id.closeObjBtn})
    void onCloseClick() {
        // Only a newly created, unsaved object is removed when the form is closed; edited objects
        // stay untouched.
        if (!newObjectSaved && !editingObject) {
            deleteCreatedObject();
        }
        this.finish();
    }

    @Click(R.id.takePictureObj)
    void onPicturesClick() {
        ObjectNew object = mView.getEditObject();
        // No object to show photos of before the form is built.
        if (object == null) {
            return;
        }
        // Opens the photo screen for this object's ID and waits for a result.
        ObjectPhotoAct_
                .intent(this)
                .object(object.ID)
                .taskId(4)
                .startForResult(1)
        ;
    }

    @Background
    void closeAfterDelete() {
        ObjectNew object = mView.getEditObject();
        // The id is read before finish so the deleted event can name the object.
        Integer id = object.ID;
        this.finish();
        EventBus.getDefault().post(new ShowObjectDeletedEvent(id));
    }

    @Click(R.id.deleteBtn)
    void onDeleteClick() {
        // No object to delete before the form is built.
        if (mView.getEditObject() == null) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.object_delete_title)
                .setMessage(R.string.object_delete_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete and the close are queued as separate background calls, and
                        // the dialog is dismissed in between.
                        deleteCreatedObject();
                        dialog.dismiss();
                        closeAfterDelete();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Click(R.id.takePictureBtn)
    void onPictureAddClick() {
        ObjectNew object = mView.getEditObject();
        // No object to add a photo to before the form is built.
        if (object == null) {
            return;
        }
        ObjectPhotoAct_
                .intent(this)
                .object(object.ID)
                .taskId(4)
                .addPhoto(true)
                .startForResult(1)
        ;
    }

    @Override
    public void onBackPressed() {
        // Uses the same rule as the close button: a new object that was never saved is deleted
        // before going back.
        if (!newObjectSaved && !editingObject) {
            deleteCreatedObject();
        }
        super.onBackPressed();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing follows the same delete rule as closing, then ends the activity.
        if (!newObjectSaved && !editingObject) {
            deleteCreatedObject();
        }
        this.finish();
    }
}

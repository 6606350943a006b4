/*
 * Lets the user edit a map object that the caller placed in the shared ObjectCache: its name, its
 * group, the group's extra fields and its attached image files. init loads the object, shows its
 * position both as latitude/longitude and as x/y from Coordinate.GeoPointToLKS, and either fixes
 * the group or loads editable groups in the background to fill a spinner. The image list merges
 * remote file hashes, files queued locally, files picked in the file browser and camera photos,
 * with the static FileBrowser.selectedFiles set shared with the browser. Text typed into the extra
 * fields collects in mExtraValues, which survives recreation and is merged into the object on
 * save. Saving persists the object through MapObjectDataSource and queues new local files with
 * FileManager.
 */
package eu.rallanor.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.Coordinate;
import eu.rallanor.MapPostApplication;
import eu.rallanor.R;
import eu.rallanor.data.FieldSettings;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.filebrowser.FileBrowser_;
import eu.rallanor.filebrowser.adapter.FileListAdapter;
import eu.rallanor.filebrowser.events.FileRemovedEvent;
import eu.rallanor.groups.GroupDataSource;
import eu.rallanor.managers.FileManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.ImageCapturer;
import eu.rallanor.utils.ObjectCache;
import eu.rallanor.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * The generated subclass inflates this layout and injects the views and beans before init runs.
 */
@EActivity(R.layout.add_object_info)
public class EditObjectActivity extends Activity {

    private static final String TAG = "EditObjectActivity";

    /**
     * Cache key under which the caller must store the MapObject before starting this activity; if
     * nothing is stored there, init finishes at once.
     */
    public static final String KEY_EDIT_OBJECT ="KEY_EDIT_OBJECT";

    @Bean
    GroupDataSource mGroupDataSource;

    @App
    MapPostApplication mApp;
    @ViewById(R.id.x)
    TextView xTextView;
    @ViewById(R.id.y)
    TextView yTextView;
    @ViewById(R.id.lon)
    TextView longitudeTextView;
    @ViewById(R.id.lat)
    TextView latitudeTextView;
    @ViewById(R.id.name)
    EditText nameEditText;
    /**
     * Kept in the saved state so onPhotoResult still knows the capture path if the activity is
     * recreated while the camera is open.
     */
    @InstanceState
    String imagePath;
    @ViewById(R.id.select_group)
    Spinner groupNameSpinner;
    @ViewById(R.id.group_name)
    TextView groupNameTextView;
    @ViewById(R.id.extras)
    LinearLayout extraFields;
    @ViewById(R.id.extras_wrapper)
    ScrollView extrasWrapper;
    @ViewById(R.id.cancel)
    Button mCancelButton;
    @ViewById(R.id.save)
    Button mSaveButton;

    /**
     * Maps a field path to the entered text; it is seeded from the object only on the first run,
     * so after recreation the user's unsaved edits win over the stored values.
     */
    @InstanceState
    HashMap<String, String> mExtraValues = Maps.newHashMap();

    /**
     * Spinner position n maps to objectGroups.get(n) in both onItemSelected and onSaveClick, so
     * the list must stay aligned with the spinner entries.
     */
    @NonConfigurationInstance
    List<ObjectGroup> objectGroups = Lists.newArrayList();
    /**
     * Id of the group last shown by setCurrentGroup; -1 means none yet, and getObjectGroupsResult
     * uses it to restore the spinner selection.
     */
    @InstanceState
    int mGroupId = -1;
    MapObject mObject;
    @Bean
    MapObjectDataSource mMapObjectDataSource;
    /**
     * Up to six decimals, rounding half-even, e.g. 54.12345678 becomes "54.123457" and 54.5 stays
     * "54.5".
     */
    private static final NumberFormat LAT_LON_FORMAT = new DecimalFormat("#0.######");
    /**
     * At most two decimals and at least one integer digit, e.g. 6102345.678 becomes "6102345.68".
     */
    private static final NumberFormat X_Y_FORMAT = new DecimalFormat("#######0.##");

    private ImageCapturer mImageCapturer;

    @Bean
    FileManager mFileManager;

    @Bean
    FileLoader mFileLoader;
    @ViewById(R.id.image_list)
    ListView mImageList;
    @Bean
    FileListAdapter mImageAdapter;

    @ViewById(R.id.image_list_progress)
    ProgressBar mImageListProgress;

    /**
     * Turns browser selections into absolute path strings so they compare equal to the adapter's
     * entries.
     */
    private static final Function<File, String> ABSOLUTE_PATH = new Function<File, String>() {
        @Override
        public String apply(File f) {
            return f.getAbsolutePath();
        }
    };

    /**
     * Reloads the group list whenever GroupDataSource reports a change; it is added in init and
     * removed in onDestroy.
     */
    private final GroupDataSource.ChangeListener mChangeListener = new GroupDataSource.ChangeListener() {
        @Override
        public void changed() {
            getObjectGroups();
        }
    };
    /**
     * True only when there is no saved state; it decides whether extra values are seeded from the
     * object and whether browser selections are restored.
     */
    private boolean mFirstRun = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mFirstRun = bundle == null;

        // Registration lets onEventMainThread receive FileRemovedEvent; any Throwable raised here
        // is ignored.
        try {
            EventBus.getDefault().register(this);
        } catch (Throwable e) {

        }
    }

    /**
     * Drops the removed file's absolute path from the image list; EventBus delivers it on the main
     * thread because of the method name.
     */
    public void onEventMainThread(final FileRemovedEvent event) {
        mImageAdapter.remove(event.getFile().getAbsolutePath());
    }

    @AfterViews
    void init() {
        mObject = ((MapObject) ObjectCache.getInstance().getObject(KEY_EDIT_OBJECT));
        if (mObject == null) {
            finish();
            return;
        }
        // The object is refreshed before any of its fields are read below.
        mMapObjectDataSource.refresh(mObject);
        mImageCapturer = ImageCapturer.get(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Seeding only on the first run keeps restored edits from being overwritten by the stored
        // values after a rotation.
        if (mFirstRun && mObject.extraFields != null) {
            mExtraValues.putAll(mObject.extraFields);
        }

        latitudeTextView.setText(LAT_LON_FORMAT.format(mObject.getPoint().getLatitude()));
        longitudeTextView.setText(LAT_LON_FORMAT.format(mObject.getPoint().getLongitude()));

        Coordinate coordinate = Coordinate.GeoPointToLKS(mObject.getPoint());
        xTextView.setText(X_Y_FORMAT.format(coordinate.x));
        yTextView.setText(X_Y_FORMAT.format(coordinate.y));

        // Save stays disabled until a group is known, either from the object or after
        // getObjectGroupsResult fills the spinner.
        mSaveButton.setClickable(false);
        mSaveButton.setBackgroundColor(Color.GRAY);

        // An object with both a group and an extras map keeps its group: the name is shown as text
        // and the spinner is hidden; otherwise editable groups are loaded for the spinner.
        if (mObject.getGroup() != null && mObject.extraFields != null) {
            setCurrentGroup(mObject.getGroup());
            groupNameTextView.setVisibility(View.VISIBLE);
            groupNameSpinner.setVisibility(View.GONE);
            groupNameTextView.setText(mObject.getGroup().name);
            mSaveButton.setClickable(true);
            mSaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded));
        } else {
            extrasWrapper.setVisibility(View.GONE);
            groupNameTextView.setVisibility(View.GONE);
            groupNameSpinner.setVisibility(View.VISIBLE);
            getObjectGroups();
        }

        nameEditText.setText(mObject.name);

        // The progress bar is shown only when a remote image URL exists, but downloadThumbnails
        // runs in either case to pick up locally queued files.
        if (!Strings.isNullOrEmpty(mObject.imgUrl)) {
            mImageListProgress.setVisibility(View.VISIBLE);
            mImageList.setVisibility(View.GONE);
        }
        downloadThumbnails();
        mImageList.setAdapter(mImageAdapter);
        mImageAdapter.setDeletable(true);
        mGroupDataSource.addChangeListener(mChangeListener);
        // After recreation, put the previously selected files back into the list
        if (!mFirstRun) {
            // The result code is ignored by onBrowserResult; this call only re-adds the paths held
            // in FileBrowser.selectedFiles.
            onBrowserResult(Activity.RESULT_CANCELED);
        }
    }

    /**
     * List items are path strings, handed to the full-screen view as its hash extra.
     */
    @ItemClick(R.id.image_list)
    void onImageClick(String path) {
        FullScreenImage_.intent(this).hash(path).start();
    }

    @Override
    protected void onDestroy() {
        // The field is nulled after closing, so a second call skips this block.
        if (mGroupDataSource != null) {
            mGroupDataSource.removeChangeListener(mChangeListener);
            mGroupDataSource.close();
            mGroupDataSource = null;
        }

        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {

        }

        super.onDestroy();
    }

    @Background
    void downloadThumbnails() {
        // The remote file hashes come first, then the files queued locally for this object.
        // Entries of this combined set that are not already listed are appended to the list.
        String hashForUrl = mFileManager.getHash(mObject.imgUrl);
        try {
            List<String> all = Lists.newArrayList();
            all.addAll(mFileLoader.getFileHashs(hashForUrl));
            all.addAll(mFileManager.getQueuedFiles(mObject));
            filesDownloaded(all);
        } catch (IOException e) {
            Log.e(TAG, "Error fetching file hashes", e);
            error();
        }
    }

    @UiThread
    void error() {
        mImageListProgress.setVisibility(View.GONE);
    }

    @UiThread
    void filesDownloaded(List<String> fileHashes) {
        mImageListProgress.setVisibility(View.GONE);
        if (fileHashes != null && !fileHashes.isEmpty()) {
            mImageList.setVisibility(View.VISIBLE);
            // A linked set keeps the order and drops duplicates; e.g. hashes [a, b, a] with the
            // adapter already holding b leave only [a] to add.
            Set<String> files = Sets.newLinkedHashSet(fileHashes);
            for (int i = 0, size = mImageAdapter.getCount(); i < size; i++) {
                files.remove(mImageAdapter.getItem(i));
            }
            addToAdapter(files);
        }
    }

    @Click(R.id.backup)
    void browse() {
        mImageList.setVisibility(View.VISIBLE);
        // The request code pairs with onBrowserResult.
        startActivityForResult(FileBrowser_.intent(this).get(), 1234);
    }

    @Click(R.id.camera)
    void takePicture() {
        mImageList.setVisibility(View.VISIBLE);
        takePhoto();
    }

    @Click(R.id.cancel)
    void cancel() {
        // Clearing the shared selection means the next browser run starts with nothing chosen.
        if (FileBrowser.selectedFiles != null) {
            FileBrowser.selectedFiles.clear();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Click(R.id.save)
    void onSaveClick() {
        // Disabled first so a second tap cannot save the object twice.
        mSaveButton.setClickable(false);
        // With no group yet, the spinner's index picks from objectGroups; Save only becomes
        // clickable after that list is filled.
        if (mObject.getGroup() == null) {
            mObject.setGroup(objectGroups.get(groupNameSpinner.getSelectedItemPosition()));
        }

        mObject.name = nameEditText.getText().toString();
        if (mObject.extraFields == null) {
            mObject.extraFields = Maps.newHashMap();
        }
        // Entered values overwrite same-named keys, while keys absent from mExtraValues keep their
        // stored values.
        mObject.extraFields.putAll(mExtraValues);

        mMapObjectDataSource.save(mObject);

        // Only entries that exist as files on disk and are not yet queued for this object are
        // queued, then dropped from the shared browser selection.
        for (int i = 0, size = mImageAdapter.getCount(); i < size; i++) {
            String filePath = mImageAdapter.getItem(i);
            File file = new File(filePath);
            if (file.exists() && !mFileManager.isQueued(mObject, filePath)) {
                mFileManager.add(mObject, file.getAbsolutePath());
                FileBrowser.selectedFiles.remove(file);
            }
        }
        setResult(RESULT_OK);
        finish();
    }

    public void takePhoto() {
        // The capturer returns the path the photo will be written to; the result arrives in
        // onPhotoResult under the same request code.
        imagePath = mImageCapturer.capture(1337);
        Log.v(TAG, "imagePath " + imagePath);
    }

    @OnActivityResult(1234)
    void onBrowserResult(int resultCode) {
        // Paths come from the static selection, not the result intent, so this also serves the
        // restore call in init; HashSet order is not kept.
        if (FileBrowser.selectedFiles != null && !FileBrowser.selectedFiles.isEmpty()) {
            Set<String> files = Sets.newHashSet(Iterables.transform(FileBrowser.selectedFiles, ABSOLUTE_PATH));
            for (int i = 0, size = mImageAdapter.getCount(); i < size; i++) {
                files.remove(mImageAdapter.getItem(i));
            }
            addToAdapter(files);
        }
    }

    /**
     * Empties the list first, then appends through addToAdapter, which turns change notification
     * back on.
     */
    public void clearAndAddToAdapter(Iterable<String> promise) {
        mImageAdapter.setNotifyOnChange(false);
        mImageAdapter.clear();
        addToAdapter(promise);
    }

    public void addToAdapter(Iterable<String> promise) {
        // Notification is off during the loop, so the list redraws once at the end instead of once
        // per item.
        mImageAdapter.setNotifyOnChange(false);
        Iterator<String> iterator = promise.iterator();
        while (iterator.hasNext()) {
            mImageAdapter.add(iterator.next());
        }
        mImageAdapter.setNotifyOnChange(true);
        mImageAdapter.notifyDataSetChanged();
    }

    @OnActivityResult(1337)
    void onPhotoResult(int resultCode) {
        // On success the photo joins the shared selection too, so a later restore through
        // onBrowserResult re-adds it and skips it if already listed.
        if (resultCode == RESULT_OK) {
            Log.v(TAG, "Photo saved: " + imagePath);
            File file = new File(imagePath);
            FileBrowser.selectedFiles.add(file);
            mImageList.setVisibility(View.VISIBLE);
            mImageAdapter.add(imagePath);
        }
    }

    /**
     * Runs on a background thread and keeps only editable groups, sorted with GroupNameComparator;
     * after an IOException the list is empty and getObjectGroupsResult changes nothing.
     */
    @Background
    public void getObjectGroups() {
        objectGroups.clear();
        try {
            List<ObjectGroup> groups = mGroupDataSource.getGroups();
            Collections.sort(groups, new ObjectGroup.GroupNameComparator());
            for (ObjectGroup g : groups) {
                if (g.isEditable())
                    objectGroups.add(g);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
        getObjectGroupsResult();
    }

    @UiThread
    void getObjectGroupsResult() {
        if (objectGroups != null && !objectGroups.isEmpty()) {
            List<String> names = Lists.newArrayList();
            // selectedPos defaults to 0 and becomes the index whose id equals mGroupId, e.g. ids
            // [7, 3, 9] with mGroupId 9 select position 2.
            int selectedPos = 0;
            int pos = 0;
            for (ObjectGroup objectGroup : Iterables.filter(objectGroups, Predicates.notNull())) {
                names.add(objectGroup.name);
                if (mGroupId == objectGroup.id) {
                    selectedPos = pos;
                }
                pos++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupNameSpinner.setAdapter(adapter);
            groupNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each selection rebuilds the extra fields for the chosen group through
                    // setCurrentGroup.
                    ObjectGroup group = objectGroups.get(position);
                    setCurrentGroup(group);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            groupNameSpinner.setSelection(selectedPos);
            mSaveButton.setClickable(true);
            mSaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded));
        }
    }

    /**
     * Rebuilds the extra field views from scratch for the given group and records its id; a group
     * without fields hides the extras and clears all entered values.
     */
    public void setCurrentGroup(ObjectGroup group) {
        mGroupId = group.id;
        extraFields.removeAllViews();
        if (group.getFields() == null || group.getFields().isEmpty()) {
            extrasWrapper.setVisibility(View.GONE);
            mExtraValues.clear();
        } else {
            extrasWrapper.setVisibility(View.VISIBLE);
            // Inverted so the fields can be laid out in the order of their settings
            BiMap<FieldSettings, String> keys = HashBiMap.create(group.getFieldsSettings()).inverse();
            // Fields are laid out in the natural order of their FieldSettings; HashBiMap rejects
            // two fields sharing equal settings values.
            for (FieldSettings fs : Ordering.natural().sortedCopy(keys.keySet())) {
                String path = keys.get(fs);
                // Each field gets a vertical container tagged with its path, holding a bold label
                // above its edit box.
                LinearLayout container = createLayout(path);
                TextView label = createLabel(group, path);

                EditText editText = createEditText(group, path);

                LinearLayout.LayoutParams params = createParams();
                container.addView(label, params);

                container.addView(editText, params);
                extraFields.addView(container);

            }
        }
    }

    /**
     * Shared 3dp margins for every label and edit box.
     */
    private LinearLayout.LayoutParams createParams() {
        int p = Utils.convertDpToPixel(3, this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(p, p, p, p);
        return params;
    }

    private LinearLayout createLayout(String path) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setTag(path);
        return container;
    }

    /**
     * The hint and label both use the field's settings name; the box is enabled only when editable
     * is 1, and the text is restored from mExtraValues.
     */
    private EditText createEditText(ObjectGroup group, String path) {
        EditText editText = new EditText(this);
        editText.setTag(path);
        editText.setHint(group.getFieldsSettings().get(path).name);
        editText.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded));
        editText.setTextColor(Color.parseColor("#FFFFFF"));
        editText.setHintTextColor(Color.parseColor("#66EEEEEE"));
        editText.setMinWidth(Utils.convertDpToPixel(200, this));
        int p = Utils.convertDpToPixel(5, this);
        editText.setEnabled(group.getFieldsSettings().get(path).editable == 1);
        editText.setPadding(p, p, p, p);
        editText.setText(mExtraValues.get(path));

        // Added after setText, so filling in the restored value does not trigger the watcher.
        editText.addTextChangedListener(new TextWatcherImpl(path));
        return editText;
    }

    private TextView createLabel(ObjectGroup group, String path) {
        TextView label = new TextView(this);
        label.setTextColor(getResources().getColor(android.R.color.black));
        label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        label.setText(group.getFieldsSettings().get(path).name + ":");
        return label;
    }

    /**
     * Records every edit of one field under its path, so values survive a group rebuild and are
     * merged into the object on save.
     */
    private class TextWatcherImpl implements TextWatcher {
        private final String mKey;

        public TextWatcherImpl(String key) {
            this.mKey = key;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Called on each change, so mExtraValues always holds the field's full current text.
            mExtraValues.put(mKey, charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

}

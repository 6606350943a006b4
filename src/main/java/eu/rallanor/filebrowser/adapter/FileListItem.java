/*
 * One row of the file list, showing a thumbnail and a remove button for a path. bind stores the
 * path as the view's tag and starts setImageHash on a background thread. That method decodes a
 * local file through a shared bitmap cache, or else fetches a remote thumbnail stream through
 * FileManager. It scales the bitmap to 96 dp square and hands the result to the UI-thread setters.
 * Rows are recycled, so the tag is compared with the path before posting, and a slow load for an
 * old path does not overwrite a newer binding.
 */
package eu.rallanor.filebrowser.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.io.Closer;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.filebrowser.FileBrowser;
import eu.rallanor.filebrowser.events.FileRemovedEvent;
import eu.rallanor.managers.FileManager;
import eu.rallanor.utils.FileLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DrawableRes;

@EViewGroup(R.layout.object_file_list_child)
public class FileListItem
        extends LinearLayout {

    private static final String TAG = "ObjectFileListItem";
    /**
     * Shared by all rows and keyed by path; with the default sizeOf each entry counts as one, so
     * at most ten bitmaps are kept. Only local-file decodes are stored here.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(10);

    @ViewById(R.id.file_name)
    TextView fileNameTextView;

    @ViewById(R.id.image_thumb)
    ImageView imageThumb;

    @ViewById(R.id.remove_file_button)
    ImageButton removeFileButton;

    @Bean
    FileManager mFileManager;

    @DrawableRes(R.drawable.file_48)
    Drawable file_48;

    @SystemService
    WindowManager mWindowManager;

    /**
     * Filled once in init; resize reads its density.
     */
    DisplayMetrics mMetrics = new DisplayMetrics();

    public FileListItem(Context context) {
        super(context);
    }

    @AfterInject
    void init() {
        // Needs mWindowManager, which is injected before @AfterInject methods run.
        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
    }

    @Click(R.id.remove_file_button)
    void onRemoveFileClick() {
        File file = new File(getTag().toString());
        // Removal only applies to paths that exist on local storage; for any other path the click
        // does nothing.
        if (file.exists()) {
            FileBrowser.selectedFiles.remove(file);
            EventBus.getDefault().post(new FileRemovedEvent(file));
        }
    }

    private Bitmap resize(Bitmap image) {

        // The side is 96 times the density, truncated: at density 2.0 it is 192 pixels, at 1.5 it
        // is 144. The aspect ratio is not kept and filtering is off.
        return Bitmap.createScaledBitmap(image, (int) (96 * mMetrics.density), (int) (96 * mMetrics.density), false);
    }

    public void bind(final String path, boolean deletable)
            throws IOException {
        // A null or empty path shows the generic icon at once and leaves the tag as it was.
        if (!Strings.isNullOrEmpty(path)) {
            setTag(path);
            setImageHash(path, deletable);
        } else {
            imageThumb.setImageDrawable(file_48);
        }
        // Only the enabled state follows the flag here; visibility is decided in setImageHash,
        // which also requires the file to be selected.
        removeFileButton.setEnabled(deletable);
    }

    @Background
    void setImageHash(final String path, boolean deletable) {
        // Starts from the generic icon and replaces it only when a bitmap is decoded.
        Drawable drawable = file_48;
        File file = new File(path);
        if (file.exists()) {
            // A local file is decoded at full size and scaled once, then served from the cache. A
            // null decode is not cached, so it is tried again on the next bind.
            Bitmap bitmap = CACHE.get(path);
            if (null == bitmap) {
                bitmap = BitmapFactory.decodeFile(path);
                if (null != bitmap) {
                    bitmap = resize(bitmap);
                    CACHE.put(path, bitmap);
                }
            }
            if (null != bitmap) {
                drawable = new BitmapDrawable(getResources(), bitmap);
            }
        } else {
            // A path with no local file is treated as remote: the thumbnail URL built from it is
            // loaded as a stream, and Closer closes that stream in the finally block.
            Closer closer = Closer.create();
            try {
                InputStream responseStream = closer.register(mFileManager.load(FileLoader.makeThumbnailUrl(path)));
                if (null != responseStream) {
                    Bitmap bitmap = BitmapFactory.decodeStream(responseStream);
                    if (null != bitmap) {
                        bitmap = resize(bitmap);
                        if (null != bitmap) {
                            drawable = new BitmapDrawable(getResources(), bitmap);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, unchecked ones included, is logged and leaves the generic icon.
                Log.e(TAG, "Error fetching image", t);
            } finally {
                try {
                    closer.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }
        }
        // The row may have been rebound to another path while this ran; only a load matching the
        // current tag updates the views.
        if (path.equals(getTag())) {
            // The button shows only if deletion is allowed and the File is in the shared
            // selection; File equality compares paths.
            setRemoveFileButtonVisibility(deletable && FileBrowser.selectedFiles.contains(file));
            setImageDrawable(drawable);
        }
    }

    @UiThread
    void setRemoveFileButtonVisibility(boolean deletable) {
        removeFileButton.setVisibility(deletable ? VISIBLE : GONE);
    }

    @UiThread
    void setImageDrawable(Drawable drawable) {
        imageThumb.setImageDrawable(drawable);
    }
}

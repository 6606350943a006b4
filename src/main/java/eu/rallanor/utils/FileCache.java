package eu.rallanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Thumbnails kept as PNG files in the app's cache directory, one file per key.
 */
public class FileCache {

    private static final String TAG = "FileCache";

    private static final String DIRECTORY = "thumbnails";

    private final File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), DIRECTORY);
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /**
     * The file for the key; it exists only if the key was put before.
     */
    public File getFile(String key) {
        return new File(mCacheDir, key);
    }

    /**
     * Writes the bitmap under the key, replacing an earlier one. Nothing is written for a null
     * bitmap; a failed write is logged and leaves no file behind.
     */
    public void putFile(String key, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = getFile(key);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Error caching " + key, e);
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing " + key, e);
                }
            }
        }
    }
}

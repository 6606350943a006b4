/*
 * Keeps one disk cache under external storage for streams, bitmaps and strings, looked up by
 * string key. init opens it after injection; if opening fails, the availability flag is cleared.
 * Every later read or write retries the open through ensureCache and throws IOException if the
 * cache still cannot be opened. Callers can also trigger the open themselves with
 * manualInitialization.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import cz.fhucho.android.util.SimpleDiskCache;

import eu.rallanor.MapPostPref_;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class FileCacheManager
{
    private static final String TAG = "FileCacheManager";

    /**
     * Passed to SimpleDiskCache.open as the cache's version.
     */
    private static final int APP_VERSION = 1;
    /**
     * Size limit for the cache: 1024*1024*50 = 52,428,800 bytes, or 50 MiB.
     */
    private static final long MAX_SIZE = 1024*1024*50;

    @Pref
    MapPostPref_ mPrefs;

    @RootContext
    Context mContext;

    private SimpleDiskCache mCache;

    /**
     * Starts true and is cleared only by a failed open in init.
     */
    private boolean mAviable = true;


    @AfterInject
    void init()
    {
        // Create variable for storage location
        StringBuilder builder = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The download_path preference is appended right after the storage root with no separator,
        // so it must begin with one: a value of "/maps" yields <root>/maps/cache.
        builder.append(mPrefs.download_path().get()).append(File.separator).append("cache");

        File cacheDir = new File(builder.toString());
        // mkdirs also creates missing parent folders; the open below is attempted whether or not
        // it succeeded.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // Open the cache
        try {
            mCache = SimpleDiskCache.open(cacheDir, APP_VERSION, MAX_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "Error initializing DiskLruCache", e);
            // mCache stays null here, which is what makes ensureCache try the open again on the
            // next access.
            mAviable = false;
        }
    }

    /**
     * Re-runs init only while no cache is open, so calls after a successful open do nothing.
     */
    public void manualInitialization() {
        if (mCache == null) {
            init();
        }
    }

    /**
     * Each getter and put calls this first, so when it returns without throwing, mCache is
     * non-null.
     */
    private void ensureCache() throws IOException {
        manualInitialization();
        if (mCache == null) {
            throw new IOException("Cache is not available");
        }
    }

    public boolean isAviable() {
        return mAviable;
    }

    public SimpleDiskCache.InputStreamEntry getInputStream(String key) throws IOException {
        // If the open fails again mCache stays null and the call below throws an
        // IOException.
        ensureCache();
        return mCache.getInputStream(key);
    }

    public SimpleDiskCache.BitmapEntry getBitmap(String key) throws IOException {
        ensureCache();
        return mCache.getBitmap(key);
    }

    public SimpleDiskCache.StringEntry getString(String key) throws IOException {
        ensureCache();
        return mCache.getString(key);
    }

    public boolean contains(String key) throws IOException {
        ensureCache();
        return mCache.contains(key);
    }

    /**
     * Like the getters, both put overloads can throw IOException from a failed reopen as well as
     * from the write itself.
     */
    public void put(String key, InputStream value) throws IOException
    {
        ensureCache();
        mCache.put(key, value);
    }

    public void put(String key, String value) throws IOException
    {
        ensureCache();
        mCache.put(key, value);
    }
}

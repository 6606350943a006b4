/*
 * Supplies one shared FileCacheManager per process: the first getInstance_ call creates it from
 * the application context and sets its preferences before init opens the cache, and later calls
 * return that same object.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.MapPostPref_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileCacheManager_
        extends FileCacheManager
{
    private Context context_;

    private static FileCacheManager_ instance_;

    private FileCacheManager_(Context context) {
        context_ = context;
    }

    public static FileCacheManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and restored
            // afterwards, leaving the caller's notifier as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Storing the application Context keeps the shared instance from holding on to
            // whatever shorter-lived Context the first caller passed.
            instance_ = new FileCacheManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * mPrefs must be set before init runs, because init reads download_path from it to build the
     * cache path.
     */
    private void init_() {
        mPrefs = new MapPostPref_(context_);
        mContext = context_;
        init();
    }

}

/*
 * Builds FileLoader as a process-wide singleton. The first getInstance_ call creates it with the
 * application context, fills each injected field from the matching singleton or preferences class,
 * and runs loadParams last, so the download path can read the preferences. Later calls return that
 * same instance whatever context they pass.
 */
package eu.rallanor.utils;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.managers.FileCacheManager_;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.managers.NetworkManager_;
import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileLoader_
        extends FileLoader
{
    private Context context_;

    private FileLoader_(Context context)
    {
        context_ = context;
    }

    private static FileLoader_ instance_;

    public static FileLoader_ getInstance_(Context context)
    {
        if (instance_ == null)
        {
            // The current view-change notifier is set aside while the bean is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new FileLoader_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_()
    {
        mPrefs = new MapPostPref_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mNetworkManager = NetworkManager_
                .getInstance_(context_);
        mLoader =
                MapPostDataLoader_.getInstance_(context_);
        mFileCacheManager = FileCacheManager_
                .getInstance_(context_);
        mFileManager =
                FileManager_.getInstance_(context_);
        mContext = context_;
        loadParams();
    }
}

/*
 * Lazily builds one shared VersionUtils_ and runs init_ to fill mContext and resolve the version
 * data once per process. Only the first call's context is used; later calls ignore their argument.
 */
package eu.rallanor.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VersionUtils_
    extends VersionUtils
{

    private Context context_;
    private static VersionUtils_ instance_;

    private VersionUtils_(Context context) {
        context_ = context;
    }

    public static VersionUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's context, so the singleton
            // does not retain an activity.
            instance_ = new VersionUtils_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mContext = context_;
        init();
    }

}

/*
 * Holds the single EventBusProxy instance, created on the first getInstance_ call and bound to the
 * application context; init_ is empty because the proxy has no injected fields.
 */
package eu.rallanor.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EventBusProxy_
    extends EventBusProxy
{

    private Context context_;

    private EventBusProxy_(Context context) {
        context_ = context;
    }

    public static EventBusProxy_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the singleton from holding on to an activity.
            instance_ = new EventBusProxy_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static EventBusProxy_ instance_;

    private void init_() {
    }

}

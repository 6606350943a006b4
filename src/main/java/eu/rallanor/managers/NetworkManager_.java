/*
 * Lazily builds the single NetworkManager from the application context and fills its
 * ConnectivityManager from the system service in init_; later getInstance_ calls return the same
 * object and ignore their context argument.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.net.ConnectivityManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NetworkManager_ extends NetworkManager {

    private Context context_;

    private NetworkManager_(Context context) {
        context_ = context;
    }

    public static NetworkManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier
                    .replaceNotifier(null);
            instance_ = new NetworkManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private static NetworkManager_ instance_;

    /**
     * Runs once, right after construction and before the instance is returned.
     */
    private void init_() {
        mConnectivityManager = ((ConnectivityManager) context_
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }
}

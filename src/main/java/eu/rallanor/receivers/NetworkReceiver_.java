/*
 * Subclass that, on every broadcast, creates the preferences, looks up ConnectivityManager from
 * the given context and obtains the NetworkManager instance. It then runs
 * NetworkReceiver.onReceive, which needs all three fields already set.
 */
package eu.rallanor.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import eu.rallanor.MapPostPref_;
import eu.rallanor.managers.NetworkManager_;

public final class NetworkReceiver_ extends NetworkReceiver {

    private void init_(Context context) {
        mPrefs = new MapPostPref_(context);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNetworkManager = NetworkManager_.getInstance_(context);
    }

    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

}

/*
 * Reports connectivity-change broadcasts as events and ignores every other action. With no active
 * network, it posts a sticky InternetEvent(false). Otherwise it posts a non-sticky WiFi or mobile
 * event for the active network's type, followed by a sticky InternetEvent whose value comes from
 * NetworkManager. An available network also clears the hideNoInternet preference.
 */
package eu.rallanor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostPref_;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.receivers.events.InternetEvent;
import eu.rallanor.receivers.events.MobileInternetEvent;
import eu.rallanor.receivers.events.WiFiInternetEvent;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EReceiver
public class NetworkReceiver extends BroadcastReceiver {

    @SystemService
    ConnectivityManager mConnectivityManager;

    @Bean
    NetworkManager mNetworkManager;

    @Pref
    MapPostPref_ mPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();

            if (info == null) {
                EventBus.getDefault().postSticky(new InternetEvent(false));
            } else {
                boolean connectedOrConnecting = info.isConnectedOrConnecting();

                // Other network types get no type-specific event but still get an InternetEvent.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    EventBus.getDefault().post(new WiFiInternetEvent(connectedOrConnecting));
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    EventBus.getDefault().post(new MobileInternetEvent(connectedOrConnecting));
                }

                // The InternetEvent uses this check rather than connectedOrConnecting, so the two
                // values can differ.
                boolean networkAvailable = mNetworkManager.isNetworkAvailable();
                if (networkAvailable) {
                    mPrefs.edit().hideNoInternet().remove().apply();
                }

                // Sticky so late subscribers receive the current availability.
                EventBus.getDefault().postSticky(new InternetEvent(networkAvailable));
            }
        }

    }
}

/*
 * Answers connectivity questions from the system ConnectivityManager, which NetworkManager_
 * injects into mConnectivityManager.
 */
package eu.rallanor.managers;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean(scope = EBean.Scope.Singleton)
public class NetworkManager {

    @SystemService
    ConnectivityManager mConnectivityManager;

    /**
     * True when any reported network is connected; null entries are skipped and an empty list
     * gives false. For example, Wi-Fi disconnected and mobile connected gives false, then false |
     * false, then false | true, which is true.
     */
    public boolean isNetworkAvailable() {

        boolean networkConnection = false;
        for (NetworkInfo networkInfo : mConnectivityManager.getAllNetworkInfo()) {
            if (networkInfo != null) {
                networkConnection = networkConnection | networkInfo.isConnected();
            }
        }

        return networkConnection;
    }

    /**
     * getNetworkInfo can return null on devices without that network type, which counts as not
     * connected.
     */
    public boolean isWiFiEnabled() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();

    }

    /**
     * Reports whether the mobile network is connected, not just switched on, with the same null
     * rule as Wi-Fi.
     */
    public boolean isMobileEnabled() {
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }

}

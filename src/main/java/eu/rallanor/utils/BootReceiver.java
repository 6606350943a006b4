/*
 * On a broadcast, starts the app's background services, but only when a user is logged in and
 * Google Play services report SUCCESS; otherwise it does nothing. The intent's action is never
 * checked, so every broadcast delivered here does the same work.
 */
package eu.rallanor.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;

import eu.rallanor.managers.GooglePlayServicesManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.rfid.service.RFIDFileObserverService_;
import eu.rallanor.service.ForceSyncService_;
import eu.rallanor.task.track.TaskTrackService_;
import eu.rallanor.tracking.TrackingService_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EReceiver;

@EReceiver
public class BootReceiver extends BroadcastReceiver {

    /**
     * These fields are filled by BootReceiver_.init_ before each onReceive; the base class alone
     * leaves them null.
     */
    @Bean
    UserManager mUserManager;

    @Bean
    GooglePlayServicesManager mGoogleManager;

    @Bean
    ServiceUtils mServiceUtils;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (mUserManager.getLoggedInUser() != null &&
                mGoogleManager.isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS) {
            TrackingService_.intent(context).start();

            // These two go through startIfNotRunning, while the other three are started by intent
            // every time.
            mServiceUtils.startIfNotRunning(StatusTrackingService_.class);
            mServiceUtils.startIfNotRunning(RFIDFileObserverService_.class);

            ForceSyncService_.intent(context).start();
            TaskTrackService_.intent(context).start();
        }
    }
}

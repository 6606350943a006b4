/*
 * Fills BootReceiver's injected fields from their singleton factories, then runs the base
 * onReceive.
 */
package eu.rallanor.utils;

import android.content.Context;
import android.content.Intent;

import eu.rallanor.managers.GooglePlayServicesManager_;
import eu.rallanor.managers.UserManager_;

public final class BootReceiver_
    extends BootReceiver
{


    @Override
    public void onReceive(Context context, Intent intent) {
        // Must come before super.onReceive, which reads all three fields at once.
        init_(context);
        super.onReceive(context, intent);
    }

    private void init_(Context context) {
        mUserManager = UserManager_.getInstance_(context);
        mGoogleManager = GooglePlayServicesManager_.getInstance_(context);
        mServiceUtils = ServiceUtils_.getInstance_(context);
    }

}

package eu.rallanor.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Checks and starts the app's own services by class.
 */
@EBean
public class ServiceUtils {

    @RootContext
    Context mContext;

    /**
     * True when a service of exactly this class is running in this app.
     */
    public boolean isRunning(Class<? extends Service> pServiceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (pServiceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void startIfNotRunning(Class<? extends Service> pServiceClass) {
        if (!isRunning(pServiceClass)) {
            mContext.startService(new Intent(mContext, pServiceClass));
        }
    }
}

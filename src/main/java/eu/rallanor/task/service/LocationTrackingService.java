/*
 * Background service that watches the device position until it is near a target point passed in
 * the start intent. On create it registers itself with EventBus and adds a listener to the
 * location manager, and it removes both on destroy. Location events arrive through onEvent; once
 * the device is close enough, a popup activity opens when the foreground activity is not from this
 * app, and the service stops itself.
 */
package eu.rallanor.task.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import eu.midetec.maps.LocationListenerAdapter;
import eu.midetec.maps.LocationManager;
import eu.rallanor.activities.OpenMappostPopupActivity_;
import eu.rallanor.utils.Utils;

import org.androidannotations.annotations.EService;
import org.osmdroid.util.GeoPoint;

@EService
public class LocationTrackingService extends Service
{

    /**
     * Intent extra key for the target GeoPoint.
     */
    public static final String LOCATION = LocationTrackingService.class.getName() + "_LOCATION";

    private GeoPoint mLocation;
    /**
     * The latest start id; stopSelf with it does not stop the service if a newer start has arrived
     * since.
     */
    private int mStartId;
    private final LocationListener mListener = new LocationListenerAdapter();

    // Delivered by EventBus; opens the app once the device is within 100 m of the target location
    public void onEvent(Location location)
    {
        // Until a start intent supplies a target, events are ignored.
        if (mLocation != null)
        {
            if ( new GeoPoint( location ).distanceTo( mLocation ) <= 100 ) {

                if (!Utils.getTopActivity(this).startsWith("eu.rallanor"))
                {
                    OpenMappostPopupActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
                }
                // Stops the service even when the popup was not opened because the app is already
                // in front.
                stopSelf(mStartId);
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        EventBus.getDefault().register(this);
        LocationManager.getInstance(this).addLocationListener(mListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent keeps the previous target.
        if (intent != null)
        {
            mLocation = intent.getParcelableExtra(LOCATION);
        }
        mStartId = startId;
        // If the process is killed, the system restarts the service with the last intent, so the
        // target is restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy()
    {
        LocationManager.getInstance(this).removeLocationListener(mListener);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


}

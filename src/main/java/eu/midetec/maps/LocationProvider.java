package eu.midetec.maps;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import eu.rallanor.dao.User;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.location.ExtraLocationIntentService_;
import eu.rallanor.location.LocationUtils;
import eu.rallanor.location.events.ExtraLocationEvent;
import eu.rallanor.location.events.RequestExtraLocationEvent;
import eu.rallanor.managers.GooglePlayServicesManager;
import eu.rallanor.managers.MapPostSettingsManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.receivers.events.BatteryChangedEvent;
import eu.rallanor.utils.Connection;
import eu.rallanor.utils.EventBusProxy;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * Delivers positions either from the Play Services fused provider or from the platform
 * LocationManager. Only one path is used at a time: stopLocationUpdates and startLocationUpdates
 * both check mClient before mLocationManager.
 */
@EBean
public class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, com.google.android.gms.location.LocationListener {

	private static final String	TAG									= LocationProvider.class.getName();

	@Bean
	GooglePlayServicesManager	mGooglePlayServicesManager;

	@Bean
	MapPostSettingsManager		mSettingsManager;
	@Bean
	UserManager					mUserManager;
	@Bean
	UserTimeZone				mUserTimeZone;

	@Bean
	EventBusProxy				mEventBus;

	LocationRequest				mLocationRequest;

	Context						mContext;

	private PendingIntent		mExtraIntent;

	private LocationManager.LocationRequestSettings mSettings;

	LocationProvider(Context pContext) {
		mContext = pContext;
		mHandler = new Handler(mContext.getMainLooper());
	}

	@AfterInject
	void init() {
		if (isGooglePlayServiceAviable()) {
			// Every 30 seconds a new client is built if none exists or the current one is not
			// connected. This only runs when Play Services was available at injection time.
			mExecutorService.scheduleAtFixedRate(mConnectionRestore, 30, 30, TimeUnit.SECONDS);
			// try to restore connection after retry
			createLocationClient();
		}
		else {
			// Without Play Services the restore task is never scheduled, so the executor is shut
			// down at once.
			mExecutorService.shutdown();
			useAndroidLocationServices();
		}
		// Request code 1 with FLAG_UPDATE_CURRENT returns the same PendingIntent on each init.
		// That lets removeLocationUpdates match the request made in onEventMainThread.
		mExtraIntent = PendingIntent.getService(mContext, 1, ExtraLocationIntentService_.intent(mContext).get(),
				PendingIntent.FLAG_UPDATE_CURRENT);

		mEventBus.register(this);
	}

	void close() {
		Log.v(TAG, "Closing " + getClass().getName());
		mEventBus.unregister(this);
		if (!mExecutorService.isShutdown()) {
			mExecutorService.shutdown();
		}
	}

	private final List<LocationListener>	mListeners		= Lists.newArrayList();

	private final ScheduledExecutorService	mExecutorService	= Executors.newSingleThreadScheduledExecutor();

	GoogleApiClient							mClient;
	android.location.LocationManager						mLocationManager;

	private final Handler					mHandler;

	private final Runnable					mConnectionRestore	= new Runnable() {

		@Override
		public void run() {
			if (mClient == null || !mClient.isConnected()) {
				createLocationClient();
			}
		}
	};

	private Location						mPreviousLocation	= null;

	void createLocationClient() {
		// The client is built on the main looper, so connection callbacks are registered from one
		// thread even when called from the restore executor.
		Runnable mConstructor = new Runnable() {

			@Override
			public void run() {
				if (isGooglePlayServiceAviable()) {
					mClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API)
							.addConnectionCallbacks(LocationProvider.this).addOnConnectionFailedListener(LocationProvider.this)
							.build();

					mClient.connect();
				}
				else {
					useAndroidLocationServices();
				}
			}
		};
		mHandler.post(mConstructor);
	}

	private void useAndroidLocationServices() {
		mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private boolean isGooglePlayServiceAviable() {
		return mGooglePlayServicesManager.isGooglePlayServicesAvailable() == ConnectionResult.SUCCESS;
	}

	@Override
	public synchronized void onLocationChanged(final Location pLocation) {
		if (null != pLocation) {
			mPreviousLocation = pLocation;
			// The fix is posted sticky, so late subscribers get the latest fix. Registered
			// listeners are notified later on the main thread.
			mEventBus.postSticky(pLocation);
			// Notifying the observers that location has changed
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					notifyLocationChanged(pLocation);
				}
			});
		}
	}

	public void onEventMainThread(RequestExtraLocationEvent event) {
		if (mClient != null && mClient.isConnected()) {
			// A one-shot burst: 1 s updates at high accuracy for 60 s, sent to the intent service.
			// onEventAsync removes the request when the first extra fix arrives.
			LocationRequest extraRequest = LocationRequest.create()
					.setExpirationDuration(60000)
					.setInterval(1000)
					.setFastestInterval(500)
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setSmallestDisplacement(0);
			LocationServices.FusedLocationApi.requestLocationUpdates(mClient, extraRequest, mExtraIntent);
		}
	}

	/**
	 * Runs off the main thread because sendData does network I/O. Nothing is sent when no user is
	 * logged in.
	 */
	public void onEventAsync(final ExtraLocationEvent event) {
		Log.v(TAG, "Sending extra location: " + event.getLocation());
		if (mClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mClient, mExtraIntent);
		}
		final User user = mUserManager.getLoggedInUser();
		if (user != null) {
			BatteryChangedEvent batteryEvent = EventBus.getDefault().getStickyEvent(BatteryChangedEvent.class);
			// Battery level 0 is sent when no battery event has been posted yet.
			byte batteryLevel = (batteryEvent != null) ? batteryEvent.getLevel() : 0;
			final byte data[] = LocationUtils.getEncodedMessage(
					Collections.singletonList(LocationUtils.encodeLocation(event.getLocation(), batteryLevel, mUserTimeZone)),
					String.valueOf(user.getUserId()));
			Connection connection = LocationUtils.getConnection(mSettingsManager.get());
			try {
				int status = LocationUtils.sendData(connection, data);
				// Any status other than 1 counts as failure and is reported silently, like any
				// other exception.
				if (status != 1) {
					throw new IOException("Failed to send location data. Server returned: " + status);
				}
			}
			catch (Exception e) {
				ACRA.getErrorReporter().handleSilentException(e);
			}
			finally {
				try {
					if (connection != null) {
						connection.closeConnection();
					}
				}
				catch (Exception e) {
					Log.e(TAG, "Error", e);
				}
			}
		}
	}

	protected void notifyLocationChanged(final Location pLocation) {
		if (pLocation != null) {
			for (LocationListener listener : mListeners) {
				listener.onLocationChanged(pLocation);
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		useAndroidLocationServices();
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	@Override
	public void onConnected(Bundle arg0) {
		// Updates resume on connect only when someone is listening. mSettings is whatever was last
		// passed to startLocationUpdates.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!mListeners.isEmpty()) {
					startLocationUpdates(mSettings);
				}
			}
		});
	}

	@Override
	public void onConnectionSuspended(int pCause) {
		Log.v(TAG, "Connection suspended");
	}

	/**
	 * Register as location listener
	 * 
	 * @param pListener
	 */
	public synchronized void addLocationListener(LocationListener pListener) {
		mListeners.add(pListener);
	}

	/**
	 * Unregister previously registered listener
	 * 
	 * @param pListener
	 */
	public synchronized void removeLocationListener(LocationListener pListener) {
		mListeners.remove(pListener);
	}

	public List<LocationListener> getListeners() {
		// The snapshot lets callers iterate without racing add and remove.
		return ImmutableList.copyOf(mListeners);
	}

	public void startLocationUpdates(LocationManager.LocationRequestSettings pRequestSettings) {
		// The settings are stored before connecting, so onConnected can restart with the same
		// values.
		mSettings = pRequestSettings;
		initLocationRequest(pRequestSettings);
		if (mClient != null) {
			if (mClient.isConnected()) {
				try {
					onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(mClient));
					LocationServices.FusedLocationApi.requestLocationUpdates(mClient, mLocationRequest, this);
				}
				catch (Throwable e) {
					mClient = null;
					createLocationClient();// try reconnect
				}
			}
			else {
				mClient.connect();
			}
		}
		else if (mLocationManager != null) {
			// Network is fed before GPS, so the GPS last-known fix, if present, becomes
			// mPreviousLocation.
			onLocationChanged(mLocationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER));
			onLocationChanged(mLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER));
			mLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER,
					pRequestSettings.intervalSeconds * 1000, pRequestSettings.intervalMeters, this);
			mLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
					pRequestSettings.intervalSeconds * 1000, pRequestSettings.intervalMeters, this);
		}
	}

	public void stopLocationUpdates() {
		try {
			if (mClient != null) {
				LocationServices.FusedLocationApi.removeLocationUpdates(mClient, this);
			}
			else if (mLocationManager != null) {
				mLocationManager.removeUpdates(this);
			}
		}
		catch (Exception e) {
			Log.e(TAG, "Error", e);
		}
	}

	private void initLocationRequest(LocationManager.LocationRequestSettings pLocationSettings) {
		if (isGooglePlayServiceAviable()) {
			// Without Play Services mLocationRequest is left unchanged. The fastest interval is
			// fixed at 500 ms.
			mLocationRequest = createRequest(pLocationSettings.intervalSeconds * 1000, pLocationSettings.intervalMeters, 500,
					pLocationSettings.priority);
		}
	}

	private LocationRequest createRequest(int pTimeInterval, int pIntervalDistance, int pFastestSpeed, int pPriority) {
		return LocationRequest.create().setInterval(pTimeInterval).setSmallestDisplacement(pIntervalDistance)
				.setFastestInterval(pFastestSpeed).setPriority(pPriority);
	}

	public Location getLastKnownLocation() {
		Location result = null;
		if (mClient != null && mClient.isConnected()) {
			result = LocationServices.FusedLocationApi.getLastLocation(mClient);
		}
		else if (mLocationManager != null) {
			Criteria criteria = new Criteria();
			// The Criteria has no constraints; true limits the choice to enabled providers.
			String bestProvider = mLocationManager.getBestProvider(criteria, true);
			result = mLocationManager.getLastKnownLocation(bestProvider);
		}
		return result;
	}
}

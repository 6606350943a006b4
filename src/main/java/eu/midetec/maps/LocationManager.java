/*
 * Process-wide coordinator that decides how often LocationProvider delivers fixes and restarts its
 * updates whenever an input changes. It listens to application state, tracking settings and map
 * post settings. Each listener caches a new value only when it differs from the cached one, then
 * posts a restart to the main-looper Handler. Updates start with the first location listener and
 * stop when the last one is removed.
 */
package eu.midetec.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;

import eu.rallanor.data.ApplicationState;
import eu.rallanor.data.MapPostSettings;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.managers.AbstractManager;
import eu.rallanor.managers.ApplicationStateManager;
import eu.rallanor.managers.ApplicationStateManager_;
import eu.rallanor.managers.MapPostSettingsManager;
import eu.rallanor.managers.MapPostSettingsManager_;
import eu.rallanor.managers.TrackingProfileManager;
import eu.rallanor.managers.TrackingProfileManager_;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.managers.TrackingSettingsManager_;

public class LocationManager implements ApplicationStateManager.ApplicationStateChangeListener, AbstractManager.ObjectChangedListener<TrackingSettings>
{
	private static final String TAG = "LocationManager";

	public static final int FOREGROUND_DISTANCE_INTERVAL = 0;
	public static final int FOREGROUND_TIME_INTERVAL = 1;

	/**
	 * Arguments are (intervalSeconds, intervalMeters, priority): one second with no distance
	 * threshold.
	 */
	public static final LocationRequestSettings FOREGROUND_SETTINGS = new LocationRequestSettings(FOREGROUND_TIME_INTERVAL, FOREGROUND_DISTANCE_INTERVAL, 100);

	private final Handler mHandler;
	private static LocationManager instance;

	/**
	 * Defaults mean initialize restarts only for inputs that differ from BACKGROUND, all-zero
	 * tracking settings and a default priority.
	 */
	private ApplicationState mState = ApplicationState.BACKGROUND;
	private TrackingSettings mTrackingSettings = new TrackingSettings(0, 0, 0, 0);
	private MapPostSettings mSettings = new MapPostSettings();

	Context mContext;
	LocationProvider mLocationProvider;
	TrackingSettingsManager mManager;
	ApplicationStateManager mApplicationStateManager;
	TrackingProfileManager mTrackingProfileManager;
	MapPostSettingsManager mSettingsManager;

	/**
	 * Creates and initializes the instance on the first call only; later calls ignore their
	 * Context.
	 */
	public static synchronized LocationManager getInstance(Context c)
	{
		if (instance == null)
		{
			instance = new LocationManager(c);
			instance.initialize();
		}

		return instance;
	}

	LocationManager(Context c)
	{
		mContext = c;
		mHandler = new Handler(mContext.getMainLooper());
		mLocationProvider = LocationProvider_.getInstance_(mContext);
		mManager = TrackingSettingsManager_.getInstance_(mContext);
		mManager.addObjectChangedListener(this);
		mApplicationStateManager = ApplicationStateManager_.getInstance_(mContext);
		mApplicationStateManager.addApplicationStateChangeListener(this);
		mTrackingProfileManager = TrackingProfileManager_.getInstance_(mContext);
		mSettingsManager = MapPostSettingsManager_.getInstance_(mContext);
		mSettingsManager.addObjectChangedListener(new AbstractManager.ObjectChangedListener<MapPostSettings>()
		{
			@Override
			public void objectChanged(MapPostSettings object)
			{
				settingsChanged(object);
			}
		});
	}

	/**
	 * Sets only context and handler; provider and managers stay null unless same-package code
	 * assigns the package-private fields.
	 */
	LocationManager(Context c, Handler h)
	{
		mContext = c;
		mHandler = h;
	}

	/**
	 * Only a priority change is cached and restarts updates.
	 */
	protected void settingsChanged(MapPostSettings object)
	{
		if (object.getPriority() != mSettings.getPriority())
		{
			Log.v(TAG, "Priority changed: " + object.getPriority());
			mSettings = object;
			initLocationManager();
		}
	}

	/**
	 * Each replayed input that differs from its default posts its own restart, so up to three may
	 * be queued.
	 */
	void initialize()
	{
		stateChanged(mApplicationStateManager.getState());
		objectChanged(mManager.get());
		settingsChanged(mSettingsManager.get());
	}

	private void initLocationManager()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// getCurrentSettings runs here, so a queued restart uses the state cached when it
				// executes, not when it was posted.
				mLocationProvider.startLocationUpdates(getCurrentSettings());
			}
		});
	}

	@Override
	public void stateChanged(ApplicationState state)
	{
		if (state != mState)
		{
			mState = state;
			initLocationManager();
		}
	}

	@Override
	public void objectChanged(TrackingSettings object)
	{
		if (object == null)
		{
			return;
		}
		if (!object.equals(mTrackingSettings))
		{
			mTrackingSettings = object;
			initLocationManager();
		}
	}

	/**
	 * Starts updates on the caller's thread when the provider's list reaches one entry; later
	 * listeners share the running request.
	 */
	public void addLocationListener(LocationListener listener)
	{
		mLocationProvider.addLocationListener(listener);
		if (mLocationProvider.getListeners().size() == 1)
		{
			mLocationProvider.startLocationUpdates(getCurrentSettings());
		}
	}

	public void removeLocationListener(LocationListener listener)
	{
		mLocationProvider.removeLocationListener(listener);
		if (mLocationProvider.getListeners().size() == 0)
		{
			mLocationProvider.stopLocationUpdates();
		}
	}

	/**
	 * Example: BACKGROUND with tracking settings of 60 s and 50 m yields (60, 50, priority), the
	 * priority read from the manager, not mSettings. Any other state leaves settings null.
	 */
	private LocationRequestSettings getCurrentSettings()
	{
		LocationRequestSettings settings = null;

		switch (mState)
		{
		case FOREGROUND:
			Log.v(TAG, "Using foreground settings: " + FOREGROUND_SETTINGS.toString());
			settings = FOREGROUND_SETTINGS;
			break;
		case BACKGROUND:
			Log.v(TAG, "Using background settings: " + mTrackingSettings.toString());
			settings = new LocationRequestSettings(mTrackingSettings.getIntervalSeconds(), mTrackingSettings.getIntervalMeters(), mSettingsManager.get().getPriority());
			break;
		}

		return settings;
	}

	public Location getLastLocation()
	{
		return mLocationProvider.getLastKnownLocation();
	}

	public static class LocationRequestSettings
	{
		public int intervalSeconds;
		public int intervalMeters;
		public int priority;

		public LocationRequestSettings(int intervalSeconds, int intervalMeters, int priority)
		{
			super();
			this.intervalSeconds = intervalSeconds;
			this.intervalMeters = intervalMeters;
			this.priority = priority;
		}

		@Override
		public String toString()
		{
			return "LocationRequestSettings [intervalSeconds=" + intervalSeconds + ", intervalMeters=" + intervalMeters + ", priority=" + priority + "]";
		}
	}
}

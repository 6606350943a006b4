/*
 * Watches the task content provider and, after a change, decides on a background thread whether
 * tracking should run in odometer mode. A processing task with tracking starts the tracking
 * service, saves the current tracking settings once and applies the odometer profile. When no such
 * task remains, the saved settings are restored. Changes are debounced: each change cancels the
 * pending job and schedules a new one one second later. The observer is replaced on every start
 * command and removed on destroy.
 */
package eu.rallanor.task.track;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import eu.rallanor.MapPostPref_;
import eu.rallanor.dao.DBTaskContentProvider;
import eu.rallanor.data.TrackingProfile;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.managers.TrackingProfileManager;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.tracking.TrackingService_;
import eu.rallanor.utils.ServiceUtils;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EService
public class TaskTrackService
	extends Service
{
	/**
	 * Task id shared by the delayed tasksChanged job and cancelAll, which is what lets a new
	 * change cancel the job it replaces.
	 */
	private static final String ID = "TaskTrackService";

	private static final String TAG = "TaskTrackService";
	@Bean
	TrackingSettingsManager mTrackingSettingsManager;
	@Bean
	TrackingProfileManager mTrackingProfileManager;
	@Bean
	TaskDataSource mDataSource;
	@Pref
	MapPostPref_ mPrefs;
	@Bean
	ServiceUtils mServiceUtils;

	/**
	 * Holds the current observer so it can be unregistered; null while none is registered.
	 */
	private ContentObserver mContentObserver;



	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The old observer is removed first so repeated start commands never leave more than one
		// observer registered.
		unregisterObserver();
		createContentObserver();
		registerObserver();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		unregisterObserver();
		super.onDestroy();
	}

	private void registerObserver()
	{
		ContentResolver resolver = getContentResolver();
		// With true, changes to any URI under CONTENT_URI are reported too.
		resolver.registerContentObserver(DBTaskContentProvider.CONTENT_URI, true, mContentObserver);
	}

	private void createContentObserver()
	{
		// Created on the main looper, so onChange runs on the main thread and only schedules the
		// work.
		mContentObserver = new ContentObserver(new Handler(getMainLooper()))
		{

			@Override
			public void onChange(boolean selfChange)
			{
				// The older callback is routed to the two-argument form so both paths behave the
				// same.
				onChange(selfChange, null);
			}

			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				// A burst of changes 200 ms apart cancels each pending job in turn, so
				// setOdometerMode runs once, one second after the last change.
				stopBackgroundTask();
				tasksChanged();
			}
		};
	}

	@Background(id = ID, delay = 1000)
	void tasksChanged()
	{
		setOdometerMode();
	}

	void stopBackgroundTask()
	{
		BackgroundExecutor.cancelAll(ID, true);
	}

	/**
	 * Runs on the background executor's thread, renamed to "TaskTrackService-thread" for
	 * diagnostics.
	 */
	void setOdometerMode()
	{
		Thread.currentThread().setName(TAG + "-thread");
		TrackingSettings settings = null;

		if ( mDataSource.hasProcessingAndTrackingTask() )
		{
			settings = mTrackingProfileManager.getSettings(TrackingProfile.ODOMETER);
			mServiceUtils.startIfNotRunning(TrackingService_.class);

			// Settings are pushed only when none are saved, so repeated task changes don't
			// overwrite the settings saved before odometer mode began.
			if ( !mTrackingSettingsManager.hasLastSettings() )
			{
				mTrackingSettingsManager.push();
			}
		}
		else if(mTrackingSettingsManager.hasLastSettings())
		{
			mTrackingSettingsManager.pop();
			settings = mTrackingSettingsManager.get();
		}

		// settings stays null when there is no tracking task and nothing was saved, and then
		// nothing is changed.
		if(settings != null)
		{
			mTrackingSettingsManager.set(settings);
		}
	}

	private void unregisterObserver()
	{
		if ( mContentObserver != null )
		{
			ContentResolver resolver = getContentResolver();

			resolver.unregisterContentObserver(mContentObserver);
			mContentObserver = null;
		}
	}
}

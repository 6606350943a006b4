/*
 * Keeps platform sync switched on for the app's account. Once started, one background thread runs
 * a task at once and then every minute. The task turns on global auto-sync, asks AccountManager to
 * add an account when none exists, and then configures the first account. On that account it marks
 * every authority in mSyncableAuthorities syncable and sets the others to sync automatically.
 * onStartCommand schedules the task once per service instance, and onDestroy shuts the executor
 * down. Every platform and account call is wrapped so that a failure is ignored and the following
 * steps still run.
 */
package eu.rallanor.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.collect.ImmutableList;

import eu.rallanor.accounts.AccountManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class ForceSyncService extends Service {
	/**
	 * A single thread runs the periodic runs one after another, so two runs of mRunnable never
	 * execute at the same time.
	 */
	private final ScheduledExecutorService mExecutor = Executors
			.newSingleThreadScheduledExecutor();

	// The Future object is accesed from multiple threads, guard by lock
	private volatile ScheduledFuture<?> mFuture = null;
	private final Object mSync = new Object();

	@Bean
    AccountManager mAccountManager;
	
	private final List<String> mSyncableAuthorities = ImmutableList.of(
			"eu.rallanor.settings",
			"eu.rallanor.tracking",
			"eu.rallanor.mapObjectGroup",
			"eu.rallanor.mapObject",
			"eu.rallanor.taskUser",
			"eu.rallanor.statusGroup",
			"eu.rallanor.task",
			"eu.rallanor.file"
			);
	
	/**
	 * Same as mSyncableAuthorities minus "eu.rallanor.task", which is made syncable but never set
	 * to sync automatically.
	 */
	private final List<String> mAutoSyncableAuthorities = ImmutableList.of(
			"eu.rallanor.settings",
			"eu.rallanor.tracking",
			"eu.rallanor.mapObjectGroup",
			"eu.rallanor.mapObject",
			"eu.rallanor.taskUser",
			"eu.rallanor.statusGroup",
			"eu.rallanor.file"
			);	
	
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			setMasterSync();
			setAuthoritySync();
		}

		private void setAuthoritySync() {
			// When there is no account, one is requested. A failure to add it is ignored here, and
			// the next minute's run tries again.
			if (mAccountManager.getAccounts().isEmpty()) {
				try {
					mAccountManager.addAccount();
				} catch (Exception e) {
				}
			}
			
			// The accounts are read again after addAccount so that a newly added account is seen.
			// If the list is still empty, nothing more is done in this run.
			if (mAccountManager.getAccounts().size() > 0) {

				// Only the first account is configured; any other accounts are left unchanged.
				Account account = mAccountManager.getAccounts().get(0);
				setSyncableAuthorities(account);
				setAutoSyncableAuthorities(account);
			}
		}

		private void setAutoSyncableAuthorities(Account account) {
			for (String authority : mAutoSyncableAuthorities) {
				try {
					if (!ContentResolver.getSyncAutomatically(account,
							authority)) {
						ContentResolver.setSyncAutomatically(account, authority,
								true);
					}

				} catch (Exception e) {
				}
			}
		}

		private void setSyncableAuthorities(Account account) {
			for (String authority : mSyncableAuthorities) {
				try {
					// getIsSyncable returns a positive value for syncable, 0 for not syncable and
					// a negative value for unknown. The last two cases are set to 1.
					if (ContentResolver.getIsSyncable(account, authority) <= 0) {
						ContentResolver.setIsSyncable(account, authority, 1);
					}

				} catch (Exception e) {
				}

			}
		}

		private void setMasterSync() {
			try {
				if (!ContentResolver.getMasterSyncAutomatically()) {
					ContentResolver.setMasterSyncAutomatically(true);
				}
			} catch (Exception e) {
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// schedule task
		if (mFuture == null) {
			synchronized (mSync) {
				// The second null check, made inside the lock, stops two concurrent start commands
				// from both scheduling the task. A delay of 0 runs the task immediately, then once
				// every minute.
				if (mFuture == null) {
					mFuture = mExecutor.scheduleAtFixedRate(mRunnable, 0,
							1, TimeUnit.MINUTES);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// shutdown lets a run in progress finish, but no further periodic runs start afterwards.
		mExecutor.shutdown();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service works only through start commands.
		return null;
	}
}

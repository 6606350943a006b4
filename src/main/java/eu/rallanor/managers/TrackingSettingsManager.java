/*
 * A singleton that manages TrackingSettings through AbstractManager, backed by preference storage.
 * A listener registered in the constructor reschedules periodic sync for the first account, using
 * the new send interval, whenever the settings object changes. push, pop and hasLastSettings pass
 * through to the injected mSettingsStorage, which the generated subclass sets only after
 * construction.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.util.Log;

import eu.rallanor.accounts.AccountManager;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.storage.PreferencesTrackingSettingsStorage;
import eu.rallanor.storage.PreferencesTrackingSettingsStorage_;
import eu.rallanor.tracking.sync.TrackingSyncAdapter;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class TrackingSettingsManager extends AbstractManager<TrackingSettings> {
	private static final String TAG = "TrackingSettingsManager";

	@Bean
	PreferencesTrackingSettingsStorage mSettingsStorage;

	AccountManager mAccountManager;

	public TrackingSettingsManager(final Context context) {

		super(PreferencesTrackingSettingsStorage_.getInstance_(context));

		// Read in the constructor rather than injected, because the listener below needs it.
		mAccountManager = AccountManager_.getInstance_(context);

		addObjectChangedListener(new ObjectChangedListener<TrackingSettings>() {

			@Override
			public void objectChanged(final TrackingSettings pObject) {
				// Only the first account is used. With no accounts, sync is not scheduled and only
				// an error is logged.
				if (mAccountManager.getAccounts().size() > 0) {
					TrackingSyncAdapter.requestPeriodicSync(mAccountManager.getAccounts().get(0),
							pObject.getSendInterval());
				} else {
					Log.e(TAG, "No account found to use in sync adapter");
				}
			}
		});
	}

	public void push() {
		mSettingsStorage.push();
	}

	public void pop() {
		mSettingsStorage.pop();
		// The cached object is cleared after pop so that the following get() reads the restored
		// settings from storage and does not return the old ones.
		mObject = null;
		get();
	}
	
	public boolean hasLastSettings() {
		return mSettingsStorage.hasLastSettings();
	}

}

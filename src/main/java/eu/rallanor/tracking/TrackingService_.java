package eu.rallanor.tracking;

import android.content.Context;

import eu.rallanor.MapPostPref_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.TrackingSettingsManager_;
import eu.rallanor.managers.UserManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class TrackingService_ extends TrackingService {

    /**
     * Builds a start intent aimed at this subclass, which has the injected fields.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        mPrefs = new MapPostPref_(this);
        mUserTimeZone = UserTimeZone_.getInstance_(this);
        mUserManager = UserManager_.getInstance_(this);
        mTrackingSettingsManager = TrackingSettingsManager_.getInstance_(this);
        mAccountManager = AccountManager_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // Fields are injected before super.onCreate, so they exist before any lifecycle code uses
        // them.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, TrackingService_.class);
        }

    }

}

package eu.rallanor.service;

import android.content.Context;

import eu.rallanor.accounts.AccountManager_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ForceSyncService_ extends ForceSyncService {

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        mAccountManager = AccountManager_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // The account bean must be set before the superclass onCreate runs.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ForceSyncService_.class);
        }
    }
}

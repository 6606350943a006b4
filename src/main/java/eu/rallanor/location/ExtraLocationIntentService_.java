package eu.rallanor.location;

import android.content.Context;

import eu.rallanor.utils.EventBusProxy_;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class ExtraLocationIntentService_ extends ExtraLocationIntentService {

    /**
     * Builds an intent aimed at this subclass, which has the injected bus.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        mEventBus = EventBusProxy_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // The bus must be set before the superclass onCreate starts handling intents.
        init_();
        super.onCreate();
    }

    public static class IntentBuilder_
            extends ServiceIntentBuilder<IntentBuilder_> {

        public IntentBuilder_(Context context) {
            super(context, ExtraLocationIntentService_.class);
        }
    }
}

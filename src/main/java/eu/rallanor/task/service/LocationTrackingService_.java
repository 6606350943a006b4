/*
 * Builds intents that start the service through this subclass.
 */
package eu.rallanor.task.service;

import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class LocationTrackingService_
    extends LocationTrackingService
{


    /**
     * Each call returns a new builder bound to the given context.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, LocationTrackingService_.class);
        }

    }

}

/*
 * Receives intents that carry a LocationResult and republishes their last location as a sticky
 * ExtraLocationEvent on the event bus. Intents that are null or carry no result are ignored.
 */
package eu.rallanor.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;

import eu.rallanor.location.events.ExtraLocationEvent;
import eu.rallanor.utils.EventBusProxy;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EIntentService;

@EIntentService
public class ExtraLocationIntentService extends IntentService {

  @Bean
  EventBusProxy mEventBus;

  public ExtraLocationIntentService() {
    super("ExtraLocationIntentService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    if (LocationResult.hasResult(intent)) {
      LocationResult result = LocationResult.extractResult(intent);
      Location location = result.getLastLocation();
      // A location is dropped if it has no accuracy value or its accuracy radius is above 300
      // metres, so 250 passes and 301 does not.
      if (location != null && location.hasAccuracy() && location.getAccuracy() <= 300) {
        mEventBus.postSticky(new ExtraLocationEvent(location));
      }
    }
  }
}

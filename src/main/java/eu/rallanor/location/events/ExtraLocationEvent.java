/*
 * Holds one Location, which ExtraLocationIntentService posts once its accuracy check passes.
 */
package eu.rallanor.location.events;

import android.location.Location;

public class ExtraLocationEvent {

  private final Location mLocation;

  public ExtraLocationEvent(Location location) {
    mLocation = location;
  }

  public Location getLocation() {
    return mLocation;
  }

}

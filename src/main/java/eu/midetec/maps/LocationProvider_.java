package eu.midetec.maps;

import android.content.Context;

import eu.rallanor.data.UserTimeZone_;
import eu.rallanor.managers.GooglePlayServicesManager_;
import eu.rallanor.managers.MapPostSettingsManager_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.EventBusProxy_;

/**
 * Wires the injected beans and then calls init(). getInstance_ creates a new instance on every
 * call.
 */
public final class LocationProvider_
  extends LocationProvider
{
  private Context context_;
  
  private LocationProvider_(Context context)
  {
    super(context);
    this.context_ = context;
    init_();
  }
  
  public static LocationProvider_ getInstance_(Context context)
  {
    return new LocationProvider_(context);
  }
  
  private void init_()
  {
    this.mGooglePlayServicesManager = GooglePlayServicesManager_.getInstance_(this.context_);
    this.mSettingsManager = MapPostSettingsManager_.getInstance_(this.context_);
    this.mUserManager = UserManager_.getInstance_(this.context_);
    this.mUserTimeZone = UserTimeZone_.getInstance_(this.context_);
    this.mEventBus = EventBusProxy_.getInstance_(this.context_);
    init();
  }
  
  /**
   * Swaps the context and repeats the whole injection, including init(), which registers on the
   * bus again.
   */
  public void rebind(Context context)
  {
    this.context_ = context;
    init_();
  }
}

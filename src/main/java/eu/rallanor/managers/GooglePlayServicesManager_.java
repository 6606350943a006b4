/*
 * Gives GooglePlayServicesManager one shared instance per process. The instance is built lazily
 * from the application context, and init_ has nothing to inject.
 */
package eu.rallanor.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GooglePlayServicesManager_ extends GooglePlayServicesManager
{
  private static GooglePlayServicesManager_ instance_;
  private Context context_;

  private GooglePlayServicesManager_(Context context)
  {
    super(context);
    context_ = context;
  }

  public static GooglePlayServicesManager_ getInstance_(Context context)
  {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new GooglePlayServicesManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  /**
   * Left empty because the base class takes its Context through the constructor.
   */
  private void init_() {
  }
}

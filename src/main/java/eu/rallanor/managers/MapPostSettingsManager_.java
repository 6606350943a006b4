/*
 * Keeps one MapPostSettingsManager per process. It is created lazily from the application context,
 * with the view-change notifier detached during construction, and init_ injects nothing.
 */
package eu.rallanor.managers;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MapPostSettingsManager_ extends MapPostSettingsManager
{
  private static MapPostSettingsManager_ instance_;
  private Context context_;

  private MapPostSettingsManager_(Context context)
  {
    super(context);
    context_ = context;
  }

  public static MapPostSettingsManager_ getInstance_(Context context)
  {
    if (instance_ == null) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new MapPostSettingsManager_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  /**
   * Empty because the storage is chosen in the base constructor.
   */
  private void init_() {
  }
}

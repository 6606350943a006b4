/*
 * Backs MapPostSettings with storage kept in preferences, passing that storage to the shared
 * AbstractManager logic.
 */
package eu.rallanor.managers;

import android.content.Context;

import eu.rallanor.data.MapPostSettings;
import eu.rallanor.storage.PreferencesMapPostSettingsStorage_;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class MapPostSettingsManager extends AbstractManager<MapPostSettings> {

    public MapPostSettingsManager(Context context) {
        super(PreferencesMapPostSettingsStorage_.getInstance_(context));
    }

}

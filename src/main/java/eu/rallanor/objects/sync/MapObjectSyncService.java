package eu.rallanor.objects.sync;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Binds the map object sync adapter (authority eu.rallanor.mapObject) to the platform sync framework.
 */
public class MapObjectSyncService extends AbstractSyncService<MapObjectSyncAdapter> {

    @Override
    protected Class<MapObjectSyncAdapter> getSyncAdapterClass() {
        return MapObjectSyncAdapter.class;
    }

    @Override
    protected MapObjectSyncAdapter createSyncAdapter() {
        return new MapObjectSyncAdapter(getApplicationContext(), true);
    }

}

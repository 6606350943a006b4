package eu.rallanor.objects.sync;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Binds the object group sync adapter (authority eu.rallanor.mapObjectGroup) to the platform sync framework.
 */
public class MapObjectGroupSyncService extends AbstractSyncService<MapObjectGroupSyncAdapter> {

    @Override
    protected Class<MapObjectGroupSyncAdapter> getSyncAdapterClass() {
        return MapObjectGroupSyncAdapter.class;
    }

    @Override
    protected MapObjectGroupSyncAdapter createSyncAdapter() {
        return new MapObjectGroupSyncAdapter(getApplicationContext(), true);
    }

}

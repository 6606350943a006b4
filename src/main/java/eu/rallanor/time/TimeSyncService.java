package eu.rallanor.time;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Binds the time sync adapter (authority eu.rallanor.stub.provider) to the platform sync framework.
 */
public class TimeSyncService extends AbstractSyncService<TimeSyncAdapter> {

    @Override
    protected Class<TimeSyncAdapter> getSyncAdapterClass() {
        return TimeSyncAdapter.class;
    }

    @Override
    protected TimeSyncAdapter createSyncAdapter() {
        return new TimeSyncAdapter(getApplicationContext(), true);
    }

}

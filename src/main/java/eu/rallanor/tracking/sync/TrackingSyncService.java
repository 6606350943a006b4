/*
 * Supplies TrackingSyncAdapter to AbstractSyncService: its class, and a new instance built on the
 * application context with autoInitialize set to true.
 */
package eu.rallanor.tracking.sync;

import eu.rallanor.sync.AbstractSyncService;

public class TrackingSyncService extends AbstractSyncService<TrackingSyncAdapter> {
    @Override
    protected Class<TrackingSyncAdapter> getSyncAdapterClass() {
        return TrackingSyncAdapter.class;
    }

    @Override
    protected TrackingSyncAdapter createSyncAdapter() {
        return new TrackingSyncAdapter(getApplicationContext(), true);
    }

}

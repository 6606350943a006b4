/*
 * Service that supplies the status group sync adapter to the sync framework.
 */
package eu.rallanor.task.statusgroup.sync;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Service hosting the status group sync adapter.
 */
public class StatusGroupSyncService extends AbstractSyncService<StatusGroupSyncAdapter> {

    @Override
    protected Class<StatusGroupSyncAdapter> getSyncAdapterClass() {
        return StatusGroupSyncAdapter.class;
    }

    @Override
    protected StatusGroupSyncAdapter createSyncAdapter() {
        // Built with the application context, so the adapter does not hold a reference to the
        // service.
        return new StatusGroupSyncAdapter(getApplicationContext(), true);
    }

}

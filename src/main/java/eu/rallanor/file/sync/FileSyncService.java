/*
 * Connects FileSyncAdapter to the shared AbstractSyncService base by naming the adapter class and
 * building one instance on the application context with auto-initialize set to true.
 */
package eu.rallanor.file.sync;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Service to handle Account file sync.
 */
public class FileSyncService extends AbstractSyncService<FileSyncAdapter> {
    @Override
    protected Class<FileSyncAdapter> getSyncAdapterClass() {
        return FileSyncAdapter.class;
    }

    @Override
    protected FileSyncAdapter createSyncAdapter() {
        return new FileSyncAdapter(getApplicationContext(), true);
    }
}

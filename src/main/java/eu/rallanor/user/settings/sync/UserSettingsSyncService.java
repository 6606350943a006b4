package eu.rallanor.user.settings.sync;

import eu.rallanor.sync.AbstractSyncService;

/**
 * Binds the user settings sync adapter (authority eu.rallanor.settings) to the platform sync framework.
 */
public class UserSettingsSyncService extends AbstractSyncService<UserSettingsSyncAdapter> {

    @Override
    protected Class<UserSettingsSyncAdapter> getSyncAdapterClass() {
        return UserSettingsSyncAdapter.class;
    }

    @Override
    protected UserSettingsSyncAdapter createSyncAdapter() {
        return new UserSettingsSyncAdapter(getApplicationContext(), true);
    }

}

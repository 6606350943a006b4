/*
 * Answers whether the current user holds a named permission by looking the name up in that user's
 * access list, which comes from the settings manager. The nested interfaces hold the permission
 * strings that callers pass in.
 */
package eu.rallanor.access;

import eu.rallanor.data.Settings;
import eu.rallanor.user.settings.UserSettingsManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class AccessManager {

    public static interface Object {
        public static final String CREATE = "object/create";
        public static final String UPDATE = "object/edit";
        public static final String DELETE = "object/delete";
    }

    public static interface ObjectGroup {
        public static final String UPDATE = "objectgroup/edit";
    }

    public static interface Account {
        public static final String LOGOUT = "account/logout";
    }

    public static interface Task {
        public static final String CREATE = "task/create";
        public static final String UPDATE = "task/bulk_update";
        public static final String DELETE = "task/delete";
        public static final String CHANGE_STATUS = "task/change_status";
    }

    @Bean
    UserSettingsManager mManager;

    /**
     * Returns false while no user settings are present. Otherwise the check is an exact lookup of
     * the given string, so "task/create" matches only that entry.
     */
    public boolean can(String name) {
        Settings cus = mManager.getCurrentUserSettings();
        if (cus == null) {
            return false;
        }
        return cus.accessSettings.access.contains(name);
    }

}

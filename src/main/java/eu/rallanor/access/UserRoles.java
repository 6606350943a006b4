/*
 * Answers role questions about the logged-in user. getUsers loads the organisation's user list
 * once through the loader and keeps it. getCurrentUserRoles picks that user's roles out of a list
 * the caller supplies. isUser and isUserAmong look the user up in the local user data source
 * instead.
 */
package eu.rallanor.access;

import android.util.Log;

import com.google.common.collect.ImmutableList;

import eu.rallanor.json.response.UserJsonResponse;
import eu.rallanor.json.response.UserRole;
import eu.rallanor.managers.UserManager;
import eu.rallanor.user.User;
import eu.rallanor.user.UserDataSource;
import eu.rallanor.utils.MapPostDataLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class UserRoles {

    /**
     * Holds the result of the last successful load. While it stays null, each getUsers call asks
     * the loader again.
     */
    UserJsonResponse orgUsers;

    @Bean
    MapPostDataLoader mLoader;

    @Bean
    UserManager mUserManager;

    @Bean
    UserDataSource mUserDataSource;

    private static final String TAG = "UserRoles";

    boolean loading = true;

    /**
     * Any exception from the loader is dropped, which leaves orgUsers as it was, and loading is
     * cleared either way.
     */
    private void loadUsers() {
        loading = true;
        try {
            orgUsers = mLoader.getUsers();
        } catch (Exception e) {
        }
        loading = false;
    }

    public ImmutableList<UserRole> getCurrentUserRoles(ImmutableList<User> users) {
        eu.rallanor.dao.User loggedUser = mUserManager.getLoggedInUser();
        for (User user : users) {
            // Matches by id only. If no entry in the list has the logged-in id, the method returns
            // null, not an empty list.
            if (user.id == loggedUser.getUserId()) {
                return user.roles;
            }
        }
        return null;
    }

    public ImmutableList<User> getUsers() {
        if (orgUsers != null) {
            return orgUsers.users;
        }

        loadUsers();

        while (loading) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                //we were interrupted while sleeping
            }
        }

        return (orgUsers != null)?orgUsers.users:null;
    }

    public boolean isUser(String roleName) {
        List<String> roleNames = Arrays.asList(roleName);
        return isUserAmong(roleNames);
    }

    public boolean isUserAmong(List<String> roleNames) {
        eu.rallanor.dao.User loggedUser = mUserManager.getLoggedInUser();

        try {
            User user = mUserDataSource.getByUserId((int) loggedUser.getUserId());
            if (user == null) {
                return false;
            }
            for (UserRole userRole : user.roles) {
                // Stored role names are trimmed before the comparison but the given names are not.
                // A stored " admin " therefore matches "admin", while a given " admin" never
                // matches. An IOException is logged and yields false.
                if (roleNames.contains(userRole.name.trim())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error getting logged in user.", e);
        }
        return false;
    }


}

/*
 * Creates a UserRoles tied to a context and supplies its loader, user manager and user data source
 * from that context; each getInstance_ call makes a new instance.
 */
package eu.rallanor.access;

import android.content.Context;

import eu.rallanor.managers.UserManager_;
import eu.rallanor.user.UserDataSource_;
import eu.rallanor.utils.MapPostDataLoader_;

public final class UserRoles_
        extends UserRoles {
    private Context context_;

    private UserRoles_(Context context) {
        context_ = context;
        init_();
    }

    public static UserRoles_ getInstance_(Context context) {
        return new UserRoles_(context);
    }

    private void init_() {
        mLoader = MapPostDataLoader_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        mUserDataSource = UserDataSource_.getInstance_(context_);
    }

    /**
     * Swaps the context and fetches all three dependencies again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

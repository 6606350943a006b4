/*
 * Creates TableManager instances, injects the application and user manager, then runs init() so
 * the DAO is taken from the application's session.
 */
package eu.rallanor.attributes;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.managers.UserManager_;

public final class TableManager_
    extends TableManager
{

    private Context context_;

    private TableManager_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a fresh instance; nothing is cached or shared.
     */
    public static TableManager_ getInstance_(Context context) {
        return new TableManager_(context);
    }

    private void init_() {
        mApp = MapPostApplication_.getInstance();
        mUserManager = UserManager_.getInstance_(context_);
        init();
    }

    /**
     * Repeats the whole injection for the new context, init() included, so the DAO is fetched
     * again.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

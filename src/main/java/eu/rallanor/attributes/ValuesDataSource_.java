/*
 * Wires ValuesDataSource's dependencies by hand. Each getInstance_ call builds a new instance,
 * fills mApp, mManager and mUserManager, and then calls init so the DAO is ready. rebind replaces
 * the context and repeats the whole wiring.
 */
package eu.rallanor.attributes;

import android.content.Context;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.managers.UserManager_;

public final class ValuesDataSource_
    extends ValuesDataSource
{

    private Context context_;

    private ValuesDataSource_(Context context) {
        context_ = context;
        init_();
    }

    public static ValuesDataSource_ getInstance_(Context context) {
        return new ValuesDataSource_(context);
    }

    private void init_() {
        mApp = MapPostApplication_.getInstance();
        mManager = TableManager_.getInstance_(context_);
        mUserManager = UserManager_.getInstance_(context_);
        // Comes last because init reads mApp.
        init();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Creates an AccessManager tied to a context and fills its settings manager from that context;
 * each getInstance_ call makes a new instance.
 */
package eu.rallanor.access;

import android.content.Context;

import eu.rallanor.user.settings.UserSettingsManager_;

public final class AccessManager_
        extends AccessManager {
    private Context context_;

    private AccessManager_(Context context) {
        context_ = context;
        init_();
    }

    public static AccessManager_ getInstance_(Context context) {
        return new AccessManager_(context);
    }

    private void init_() {
        mManager = UserSettingsManager_.getInstance_(context_);
    }

    /**
     * Swaps the context and fetches the manager again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Creates UserMessageAdapter instances; each getInstance_ call returns a new adapter with its own
 * messages and cache.
 */
package eu.rallanor.messaging.adapters;

import android.content.Context;

public final class UserMessageAdapter_
    extends UserMessageAdapter
{

    private Context context_;

    private UserMessageAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static UserMessageAdapter_ getInstance_(Context context) {
        return new UserMessageAdapter_(context);
    }

    private void init_() {
    }

    /**
     * Replaces only the stored context_ field; the adapter's own context stays the one it was
     * constructed with.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

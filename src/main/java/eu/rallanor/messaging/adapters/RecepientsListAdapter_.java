/*
 * Creates RecepientsListAdapter instances; each getInstance_ call returns a new adapter for the
 * given context, and init_ has nothing to inject.
 */
package eu.rallanor.messaging.adapters;

import android.content.Context;

public final class RecepientsListAdapter_
    extends RecepientsListAdapter
{

    private Context context_;

    private RecepientsListAdapter_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static RecepientsListAdapter_ getInstance_(Context context) {
        return new RecepientsListAdapter_(context);
    }

    private void init_() {
    }

    /**
     * Replaces only the stored context_ field; the ArrayAdapter keeps the context it was
     * constructed with.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

/*
 * Supplies MapObjectSync with its mContext field; each getInstance_ call makes a new instance, and
 * rebind swaps the context and re-applies it.
 */
package eu.rallanor.objects.sync;

import android.content.Context;

public final class MapObjectSync_
    extends MapObjectSync
{

    private Context context_;

    private MapObjectSync_(Context context) {
        context_ = context;
        init_();
    }

    public static MapObjectSync_ getInstance_(Context context) {
        return new MapObjectSync_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

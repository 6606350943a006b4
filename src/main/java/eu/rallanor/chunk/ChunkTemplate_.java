package eu.rallanor.chunk;

import android.content.Context;

public final class ChunkTemplate_
    extends ChunkTemplate
{

    private Context context_;

    private ChunkTemplate_(Context context) {
        context_ = context;
        init_();
    }

    public static ChunkTemplate_ getInstance_(Context context) {
        return new ChunkTemplate_(context);
    }

    private void init_() {
        mContext = context_;
        init();
    }

    /**
     * Rebinding builds a new theme for the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

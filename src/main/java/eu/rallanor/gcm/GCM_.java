package eu.rallanor.gcm;

import android.content.Context;

public final class GCM_
    extends GCM
{

    private Context context_;

    private GCM_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static GCM_ getInstance_(Context context) {
        return new GCM_(context);
    }

    /**
     * Swaps in a new context and reruns init_, which has no body.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}

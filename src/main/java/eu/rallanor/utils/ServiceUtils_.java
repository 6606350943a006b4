package eu.rallanor.utils;

import android.content.Context;

public final class ServiceUtils_
    extends ServiceUtils
{

    private Context context_;

    private ServiceUtils_(Context context) {
        context_ = context;
        init_();
    }

    public static ServiceUtils_ getInstance_(Context context) {
        return new ServiceUtils_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

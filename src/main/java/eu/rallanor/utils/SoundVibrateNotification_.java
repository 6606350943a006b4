package eu.rallanor.utils;

import android.content.Context;

public final class SoundVibrateNotification_
    extends SoundVibrateNotification
{

    private Context context_;

    private SoundVibrateNotification_(Context context) {
        context_ = context;
        init_();
    }

    public static SoundVibrateNotification_ getInstance_(Context context) {
        return new SoundVibrateNotification_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}

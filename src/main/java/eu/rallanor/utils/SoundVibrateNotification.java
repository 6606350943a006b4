package eu.rallanor.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Plays the default notification sound and vibrates, to draw attention to a banner.
 */
@EBean
public class SoundVibrateNotification {

    @RootContext
    Context mContext;

    /**
     * Plays the sound once and vibrates for pDurationMs milliseconds.
     */
    public void notify(int pDurationMs) {
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) {
            ringtone.play();
        }
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pDurationMs);
        }
    }
}

package eu.rallanor.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.androidannotations.annotations.EBean;

@EBean
public class GCM {
    private FirebaseMessaging mFirebaseMessaging;

    /**
     * The context is not used; the instance is taken from FirebaseMessaging.
     */
    public GCM(Context context) {
        mFirebaseMessaging = FirebaseMessaging.getInstance();
    }

    /**
     * Always returns an empty string whatever the intent holds.
     */
    public String getMessageType(Intent intent) {
        return "";
    }
}

package eu.rallanor.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * The generated subclass is the one started, so its injected beans exist.
	 */
	private static final String SERVICE = GcmIntentService_.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(),
				SERVICE);
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Tells an ordered broadcast sender that the message was accepted.
		setResultCode(Activity.RESULT_OK);
	}

}

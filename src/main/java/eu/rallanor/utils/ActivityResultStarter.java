/*
 * Forwards startForResult to the wrapped Activity's startActivityForResult, so the result arrives
 * in that activity's onActivityResult.
 */
package eu.rallanor.utils;

import android.app.Activity;
import android.content.Intent;

public class ActivityResultStarter implements ResultStarter {
	private final Activity mActivity;

	ActivityResultStarter(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void startForResult(Intent intent, int requestCode) {
		mActivity.startActivityForResult(intent, requestCode);
	}
}

/*
 * Lets a caller start an intent for a result without knowing which component will receive it.
 */
package eu.rallanor.utils;

import android.content.Intent;

public interface ResultStarter {
	void startForResult(Intent intent, int requestCode);
}

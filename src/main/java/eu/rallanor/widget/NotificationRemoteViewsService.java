/*
 * Gives the widget's remote collection a new NotificationRemoteViewsFactory for each request,
 * built on the application context and on the binding intent that carries the widget id.
 */
package eu.rallanor.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationRemoteViewsService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new NotificationRemoteViewsFactory(this.getApplicationContext(), intent);
	}
}

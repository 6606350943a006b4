package eu.rallanor.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import eu.rallanor.R;
import eu.rallanor.dao.DBNotificationContentProvider;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.data.Task;

/**
 * Receives widget clicks and keeps widget rows current by watching the notification content
 * provider.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NotificationWidgetProvider extends AppWidgetProvider {

	private static final String			TAG			= "NotificationWidgetProvider";
	public static String				EXTRA_TASK_ID	= "eu.rallanor.widget.NotificationWidgetProvider.task";
	/**
	 * Receiver instances may not persist between broadcasts, so this field can be null in
	 * onDisabled even after onEnabled set it, and the observer then stays registered.
	 */
	private NotificationDataProviderObserver mDataObserver;

	private Handler						sWorkerQueue = new Handler();
	private TaskDataSource				mDataSource;

	public static String				EXTRA_ACTION	= "eu.rallanor.widget.NotificationWidgetProvider.action";

	public static String				CLICK_ACTION	= "eu.rallanor.widget.NotificationWidgetProvider.CLICK";

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// Register for external updates to the data to trigger an update of the
		// widget.  When using content providers, the data is often updated via
		// a background service, or in response to user interaction in the main
		// app.  To ensure that the widget always reflects the current state of
		// the data, we must listen for changes and update ourselves accordingly.
		final ContentResolver r = context.getContentResolver();
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName cn = new ComponentName(context, NotificationWidgetProvider.class);
		mDataObserver = new NotificationDataProviderObserver(widgetManager, cn, sWorkerQueue);
		// Registered with descendants set to true, so changes under any child URI of the provider
		// also refresh the widget.
		r.registerContentObserver(DBNotificationContentProvider.CONTENT_URI, true, mDataObserver);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (CLICK_ACTION.equals(action)) {
			// The task id comes from a row's fill-in intent and defaults to 0 if it is missing.
			int taskId = intent.getIntExtra(EXTRA_TASK_ID, 0);
			try {

				if(mDataSource == null){
					mDataSource = TaskDataSource_.getInstance_(context);
				}
				Task task = mDataSource.getByTaskId(taskId);
				// A task that is no longer stored still opens the task screen, just without a
				// selected task.
				if(task!=null){
					TaskActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).taskId(task.localId).start();
				} else {
					TaskActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
				}
			} catch (Exception e) {
				Log.e(TAG, "Error", e);
			}

		} 
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		if (mDataObserver != null) {
			final ContentResolver r = context.getContentResolver();
			r.unregisterContentObserver(mDataObserver);
			mDataObserver = null;
		}
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int count = appWidgetIds.length;
		for (int i = 0; i < count; i++) {
			int widgetId = appWidgetIds[i];

			// Here we setup the intent which points to the
			// NotificationRemoteViewsService which will provide the views
			// for this collection.
			Intent intent = new Intent(context, NotificationRemoteViewsService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// When intents are compared, the extras are ignored, so we need to
			// embed the extras
			// into the data so that the extras will not be ignored.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
			final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
			rv.setRemoteAdapter(R.id.notifications, intent);

			// Here we setup the a pending intent template. Individuals items of
			// a collection
			// cannot setup their own pending intents, instead, the collection
			// as a whole can
			// setup a pending intent template, and the individual items can set
			// a fillInIntent
			// to create unique behavior on an item to item basis.
			final Intent onClickIntent = new Intent(context, NotificationWidgetProvider.class);
			onClickIntent.setAction(CLICK_ACTION);
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Putting the whole intent into its data keeps each widget's PendingIntent distinct,
			// so FLAG_UPDATE_CURRENT does not merge them.
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Rows cannot own PendingIntents; each row's fill-in extras (task id, action) are
			// merged into this template when the row is clicked.
			rv.setPendingIntentTemplate(R.id.notifications, onClickPendingIntent);

			appWidgetManager.updateAppWidget(widgetId, rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	class NotificationDataProviderObserver extends ContentObserver {

		private AppWidgetManager	mAppWidgetManager;
		private ComponentName		mComponentName;

		NotificationDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
			super(h);
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			// The data has changed, so notify the widget that the collection
			// view needs to be updated.
			// In response, the factory's onDataSetChanged() will be called
			// which will requery the
			// cursor for the new data.
			Log.v(TAG, "Updating widget!");
			// Refreshes every instance of this widget, which makes each factory run
			// onDataSetChanged.
			mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName),
					R.id.notifications);
		}
	}

}

/*
 * Supplies the rows of the notifications widget's collection from a cursor. onDataSetChanged swaps
 * in a fresh cursor from TaskNotificationManager. getViewAt moves that cursor to a row, reads the
 * action, tasks and date through the manager's converters, and fills a widget_row. Each row shows
 * a coloured action title, a formatted time, the task name and the task's first target. Each row
 * also carries a fill-in intent with the task id and action, which the widget's click template
 * completes.
 */
package eu.rallanor.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import eu.rallanor.R;
import eu.rallanor.managers.TaskNotificationManager;
import eu.rallanor.managers.TaskNotificationManager_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.data.TaskObject;
import eu.rallanor.utils.PreferenceUtils;
import eu.rallanor.utils.PreferenceUtils_;

import hirondelle.date4j.DateTime;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	int								mAppWidgetId;
	Context							mContext;
	Cursor							mCursor;
	TaskExtractorVisitor			mTaskMessageVisitor;
	TaskNotificationManager			mManager;
	PreferenceUtils					mPreferenceUtils;

	private static final String		TAG				= "NotificationRemoteViewsFactory";

	private static final String		DATE_FORMAT		= "hh:mm";
	private static final String		DATE_EXTENDED_FORMAT		= "DD MMM hh:mm";

	public NotificationRemoteViewsFactory(Context context, Intent intent) {
		Log.v(TAG, "Creating NotificationRemoteViewsFactory");
		mContext = context;
		// Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id extra.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		mTaskMessageVisitor = TaskExtractorVisitor_.getInstance_(mContext);
		mPreferenceUtils = PreferenceUtils_.getInstance_(mContext);
		mManager = TaskNotificationManager_.getInstance_(mContext);

	}

	public void onCreate() {
		// Since we reload the cursor in onDataSetChanged() which gets called
		// immediately after onCreate(), we do nothing here.
	}

	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	public int getCount() {

		// Returns zero before the first onDataSetChanged, while there is no cursor yet.
		return mCursor != null ? mCursor.getCount() : 0;
	}

	public RemoteViews getViewAt(int position) {
		// Get the data for this position from the content provider
		RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_row);

		// The converters below read the cursor's current position, so it must be moved first; this
		// relies on onDataSetChanged having already set the cursor.
		mCursor.moveToPosition(position);
		final String action = TaskNotificationManager.ACTION.apply(mCursor);
		final List<Task> tasks = TaskNotificationManager.TASK_CONVERTER.apply(mCursor);
		// When there are no tasks, the row is returned with no text and no click intent.
		if (!tasks.isEmpty()) {
			final DateTime date = TaskNotificationManager.DATE.apply(mCursor);

			final String type = getActionTitle(action);
			final int typeColor = getActionColor(action);

			String taskName = "";
			String targetName = "";

			switch (action) {
				case "CREATE":
				case "UPDATE":
					Task task = tasks.get(0);
					taskName = task.getName();
					targetName = task.getTarget().isEmpty() ? "" : task.getTarget().get(0).name;
					break;
				case "DELETE":
					// Several deleted tasks collapse into one line: for example, three tasks give
					// task_deleted formatted with 3 and an empty target. A single deleted task
					// shows its own name and first target instead.
					if (tasks.size() > 1) {
						taskName = mContext.getResources().getString(R.string.task_deleted, tasks.size());
					} else {
						taskName = tasks.get(0).getName();
						targetName = tasks.get(0).getTarget().isEmpty() ? "" : tasks.get(0).getTarget().get(0).name;
					}
					break;
			}

			row.setTextViewText(android.R.id.text1, type);
			row.setTextColor(android.R.id.text1, typeColor);

			final DateTime now = DateTime.now(TimeZone.getDefault());
			// Events from today show only the time; events from other days also show the day and
			// month.
			final String dateFormat = now.isSameDayAs(date) ? DATE_FORMAT : DATE_EXTENDED_FORMAT;
			row.setTextViewText(android.R.id.text2, date.format(dateFormat, new Locale(mPreferenceUtils.getLanguage())));

			row.setTextViewText(R.id.task_name, taskName);
			row.setTextViewText(R.id.task_description, targetName);

			// Set the fill-in intent so that a click can open the task
			final Intent fillInIntent = new Intent();
			final Bundle extras = new Bundle();
			// Only the first task's id is sent, even when the row stands for several deleted
			// tasks.
			extras.putInt(NotificationWidgetProvider.EXTRA_TASK_ID, tasks.get(0).getId());
			extras.putString(NotificationWidgetProvider.EXTRA_ACTION, action);
			fillInIntent.putExtras(extras);
			row.setOnClickFillInIntent(R.id.widget_row, fillInIntent);
		}
		// Return the remote views object.
		return row;
	}

	private int getActionColor(String action) {
		// An action other than the three listed keeps 0, which is a fully transparent colour.
		int color = 0;
		switch (action) {
			case "CREATE":
				color = Color.parseColor("#2baf2b");
				break;
			case "DELETE":
				color = Color.parseColor("#e84e40");
				break;
			case "UPDATE":
				color = Color.parseColor("#26c6da");
				break;
		}
		return color;
	}

	private String getActionTitle(String action) {
		// An action other than the three listed gives an empty title.
		String type = "";
		switch (action) {
			case "CREATE":
				type = mContext.getResources().getString(R.string.widget_new);
				break;
			case "DELETE":
				type = mContext.getResources().getString(R.string.widget_delete);
				break;
			case "UPDATE":
				type = mContext.getResources().getString(R.string.widget_update);
				break;
		}
		return type;
	}

	public RemoteViews getLoadingView() {
		// No custom loading view; the default one is used
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		// Refresh the cursor
		if (mCursor != null) {
			mCursor.close();
		}
		mCursor = mManager.getCursor();
	}

}

/*
 * Turns app events that no other subscriber handled into system notifications. Each start command
 * re-registers the service with the default EventBus. EventBus posts a NoSubscriberEvent when an
 * event has no subscriber, and onEventMainThread receives it on the main thread. It matches the
 * wrapped event's exact class and hands the event to its handler. Each handler builds a
 * PendingIntent for the screen to open and calls sendNotification. That posts a notification on
 * the "general" channel under an id chosen per kind of event, so a new notification of the same
 * kind replaces the previous one.
 */
package eu.rallanor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import eu.rallanor.R;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.dao.User;
import eu.rallanor.events.MessageBoxEvent;
import eu.rallanor.managers.UserManager;
import eu.rallanor.messaging.activities.UserMessageActivity_;
import eu.rallanor.messaging.events.NewInviteEvent;
import eu.rallanor.messaging.events.NewMessageEvent;
import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.data.Task;
import eu.rallanor.task.event.NotifyTaskUpdatedEvent;
import eu.rallanor.task.event.TaskCreatedEvent;
import eu.rallanor.task.event.TaskDeletedEvent;

import org.acra.ACRA;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.res.StringRes;

@EService
public class NotificationService extends Service {
	
	private static final String TAG = NotificationService.class.getName();

	@Bean
    UserManager mUserManager;
	
	@StringRes(R.string.new_message)
	String mNewMessageString;
	
	@StringRes(R.string.new_invites)
	String mNewInvitesString;
	
	@StringRes(R.string.task_created)
	String mTaskCreated;
	
	@StringRes(R.string.task_updated)
	String mTaskUpdated;
	
	@StringRes(R.string.task_deleted)
	String mTaskDeleted;
	
    @SystemService
	NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// Unregistering first lets repeated start commands register again without a
			// duplicate-registration error.
			EventBus.getDefault().unregister(this);
	        EventBus.getDefault().register(this);
		} catch (Exception e) {
			Log.v(TAG, "Error subscribing to EventBus", e);
			
			// A failure is reported silently to ACRA, with two custom data flags set, and the
			// service keeps running.
			ACRA.getErrorReporter().putCustomData("INFO", "true");
			ACRA.getErrorReporter().putCustomData("EventBus", "true");
            ACRA.getErrorReporter().handleSilentException(e);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	public void onEventMainThread(NoSubscriberEvent event) {
		// Classes are compared with equals, so subclasses of these event types are not matched.
		// Any other event type is ignored.
		if (NewMessageEvent.class.equals(event.originalEvent.getClass())) 
			processNewMessageEvent((NewMessageEvent) event.originalEvent);
		else if (NewInviteEvent.class.equals(event.originalEvent.getClass())) 
			processNewInviteEvent((NewInviteEvent) event.originalEvent);
		else if (TaskCreatedEvent.class.equals(event.originalEvent.getClass())) 
			processTaskCreatedEvent((TaskCreatedEvent) event.originalEvent);
		else if (NotifyTaskUpdatedEvent.class.equals(event.originalEvent.getClass())) 
			processTaskUpdatedEvent((NotifyTaskUpdatedEvent) event.originalEvent);
		else if (TaskDeletedEvent.class.equals(event.originalEvent.getClass())) 
			processTaskDeletedEvent((TaskDeletedEvent) event.originalEvent);
		else if (MessageBoxEvent.class.equals(event.originalEvent.getClass())) 
			processMessageBoxEvent((MessageBoxEvent) event.originalEvent);
	}

	private void processMessageBoxEvent(MessageBoxEvent event) {
		PendingIntent pI = getPendingIntent(TabLayoutActivity_.intent(this).get());
		sendNotification(event.getTitle(), "", event.getMessage(), pI, 7);
	}

	private void processTaskDeletedEvent(TaskDeletedEvent event) {
		if (event.getTaskId() != null) {
			PendingIntent pI = getPendingIntent(TaskActivity_.intent(this).get());
			// The format receives the number of deleted ids; for example, three ids give 3. The
			// same text is used as both title and body.
			String message = String.format(mTaskDeleted, 
					event.getTaskId().length);
			
			sendNotification(message, "", message, pI, 3);
		}
	}

	private void processTaskUpdatedEvent(NotifyTaskUpdatedEvent event) {
		if (event.getTasks() != null) {
			PendingIntent pI = getPendingIntent(TaskActivity_.intent(this).get());
			// The values from Task.NAME_EXTRACTOR are joined with a comma and a space; for
			// example, A and B give "A, B".
			String message = String.format(mTaskUpdated, 
					Joiner.on(", ").join(Iterables.transform(event.getTasks(), Task.NAME_EXTRACTOR)));
			
			// Id 3 is shared with created and deleted tasks, so the latest task notification
			// replaces the earlier one.
			sendNotification(message, "", message, pI, 3);
		}
	}

	private void processTaskCreatedEvent(TaskCreatedEvent event) {
		if (event.getTasks() != null) {
			PendingIntent pI = getPendingIntent(TaskActivity_.intent(this).get());
			String title = String.format(mTaskCreated, 
					Joiner.on(", ").join(Iterables.transform(event.getTasks(), Task.NAME_EXTRACTOR)));
			
			User user = mUserManager.getLoggedInUser();
			// The logged-in user's username, when there is one, becomes the ticker prefix;
			// otherwise null is passed and the prefix is dropped.
			sendNotification(title, (user != null ? user.getUsername() : null), title, pI, 3);
		}
	}

	private void processNewInviteEvent(NewInviteEvent event) {
		PendingIntent pI = getPendingIntent(TabLayoutActivity_.intent(this).get());
		// Only the title is filled in; the body and ticker text are empty.
		sendNotification(mNewInvitesString, "", "", pI, 2);
	}

	private PendingIntent getPendingIntent(Intent intent) {
		// The request code is derived from the whole intent, extras included, so intents that
		// differ only in extras get their own PendingIntent.
		return PendingIntent.getActivity(this, intent.toUri(0).hashCode(), 
			intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void processNewMessageEvent(NewMessageEvent event) {
		// The intent carries the sender name, device id and a message count of 1. Because
		// getPendingIntent derives the request code from the whole intent, each conversation gets
		// its own PendingIntent.
		PendingIntent pI = getPendingIntent(UserMessageActivity_.intent(this).caption(event.getUsername())
				.other_id(event.getDeviceId()).new_messages(1).get());
		sendNotification(String.format(mNewMessageString, event.getUsername()), 
				event.getUsername(), event.getMessage(), pI, 100 + event.getDeviceId().intValue());
	}

	private void sendNotification(String title, String company, String message, PendingIntent pendingIntent, int id ) {
		// The current time is used as the notification's timestamp.
		sendNotification(title, company, message, pendingIntent, System.currentTimeMillis(), id);
	}
	
	private void sendNotification(String title, String company, String message, PendingIntent pendingIntent, long time, int id) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "general")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(title)
			.setAutoCancel(true)
			.setTicker(new StringBuilder().append(Strings.isNullOrEmpty(company) ? "" : company + ": ").append(message).toString())
			.setDefaults(Notification.DEFAULT_SOUND)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
			.setWhen(time)
			.setContentText(message);
			
		builder.setContentIntent(pendingIntent);
		
		// notify with an id already in use replaces that notification; setAutoCancel removes it
		// when tapped.
		mNotificationManager.notify(id, builder.build());
	}
}

package eu.rallanor.gcm;

import android.location.Location;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.rallanor.data.MapPostSettings;
import eu.rallanor.data.TrackingProfile;
import eu.rallanor.data.TrackingSettings;
import eu.rallanor.events.MessageBoxEvent;
import eu.rallanor.events.NotifyUpdateApplicationEvent;
import eu.rallanor.gcm.json.ApplicationUpdateMessage;
import eu.rallanor.gcm.json.GcmMessage;
import eu.rallanor.gcm.json.LogOffMessage;
import eu.rallanor.gcm.json.MessageBoxMessage;
import eu.rallanor.gcm.json.NewInviteMessage;
import eu.rallanor.gcm.json.NewMessageMessage;
import eu.rallanor.gcm.json.SendReportMessage;
import eu.rallanor.gcm.json.SettingsUpdateMessage;
import eu.rallanor.gcm.json.SyncExtraLocationMessage;
import eu.rallanor.gcm.json.SyncLocationMessage;
import eu.rallanor.gcm.json.TaskCreateMessage;
import eu.rallanor.gcm.json.TaskDeleteMessage;
import eu.rallanor.gcm.json.TaskListDeleteMessage;
import eu.rallanor.gcm.json.TaskRecalculateFailed;
import eu.rallanor.gcm.json.TaskRecalculated;
import eu.rallanor.gcm.json.TaskReorderFinished;
import eu.rallanor.gcm.json.TaskReorderStarted;
import eu.rallanor.gcm.json.TaskSyncMessage;
import eu.rallanor.gcm.json.TaskUpdateMessage;
import eu.rallanor.gcm.json.TrackingMessage;
import eu.rallanor.gcm.json.TrackingSettingsMessage;
import eu.rallanor.json.Json;
import eu.rallanor.location.events.RequestExtraLocationEvent;
import eu.rallanor.managers.GooglePlayServicesManager;
import eu.rallanor.managers.MapPostSettingsManager;
import eu.rallanor.managers.MenuManager;
import eu.rallanor.managers.TrackingProfileManager;
import eu.rallanor.managers.TrackingSettingsManager;
import eu.rallanor.messaging.events.NewInviteEvent;
import eu.rallanor.messaging.events.NewMessageEvent;
import eu.rallanor.task.event.TaskRecalcFinishedEvent;
import eu.rallanor.task.event.TaskReorderFinishedEvent;
import eu.rallanor.task.event.TaskReorderStartedEvent;
import eu.rallanor.task.sync.TaskSync;
import eu.rallanor.tracking.TrackingService_;
import eu.rallanor.tracking.sync.TrackingSync;
import eu.rallanor.user.settings.sync.UserSettingsSync;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.ServiceUtils;
import eu.cyvevel.managers.GCMManager;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class GcmIntentService extends FirebaseMessagingService implements
		GcmMessageVisitor {

	public static final String TAG = GcmIntentService.class.getName();

	// Location request priority values
	private static final BiMap<String, Integer> ACCURACY_MAP = ImmutableBiMap.of("HIGH", 100,
					"BALANCED", 102,
					"LOW", 104,
					"NO", 105);

	@Bean
	TrackingSync mTrackingSync;

	@Bean
	MenuManager mMenuManager;

	@Bean
	TrackingSettingsManager mTrackingSettingsManager;

	@Bean
	TrackingProfileManager mTrackingProfileManager;

	@Bean
	MapPostSettingsManager mMapPostSettingsManager;

	@Bean
	TaskSync mTaskSync;
	
	@Bean
	GooglePlayServicesManager mGoogleManager;

	@Bean
	UserSettingsSync mUserSettingsSync;
	
	@Bean
	ServiceUtils mServiceUtils;

	@Bean
	GCMManager mGCMManager;

	@Bean
	EventBusProxy mEventBus;


	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token");

		// The new token is stored straight away so later server calls use it.
		mGCMManager.storeRegistrationId(mGCMManager.mContext, token);

	}

	@Override
	public void onDeletedMessages() {
		Log.v(TAG, "Some GCM messages were deleted. Invoking full sync");
		// Dropped messages cannot be replayed, so every kind of state is resynced in full.
		mTaskSync.sync(false, true);
		mUserSettingsSync.sync();
		mTrackingSync.sync();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Log.v(TAG, "Received: " + message.getData().toString());
		// Only the "message" data entry is read; a missing or empty one is ignored in newMessage.
		String msg = message.getData().get("message");
		newMessage(msg);
	}

	private void newMessage(String msg) {
		if (!Strings.isNullOrEmpty(msg)) {
			try {
				// The JSON decides the concrete GcmMessage subtype, which then calls back the
				// matching visit overload.
				GcmMessage o = Json.reader(GcmMessage.class).readValue(msg);
				if (o != null) {
					o.apply(this);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error reading json from GCM message", e);
				ACRA.getErrorReporter().handleSilentException(e);
			}
		}
	}

	private void trackingSettings(TrackingSettingsMessage message) {
		try {
			if (!Strings.isNullOrEmpty(message.profile)) {
				// An unknown profile name makes valueOf throw, which skips the accuracy update
				// too.
				TrackingProfile profileType = TrackingProfile
						.valueOf(message.profile.trim().toUpperCase(Locale.US));
				mTrackingProfileManager.set(profileType);
				TrackingSettings settings = mTrackingProfileManager
						.getSettings(profileType);
				mTrackingSettingsManager.set(settings);
			}

			if (!Strings.isNullOrEmpty(message.accuracy)) {
				Integer priority = ACCURACY_MAP.get(message.accuracy.trim().toUpperCase(Locale.US));
				// Unknown accuracy values are thrown so the catch below reports them instead of
				// changing settings.
				if (priority == null) {
					throw new Exception("Unknown accuracy value: "
							+ message.accuracy
							+ ". Possible values: [high, balanced, low, no]");
				}

				MapPostSettings oldSettings = mMapPostSettingsManager
						.get();
				// A clone is changed and set, so the stored settings object is never mutated in
				// place.
				MapPostSettings newSettings = (MapPostSettings) oldSettings
						.clone();
				newSettings.setPriority(priority);
				mMapPostSettingsManager.set(newSettings);
			}

		} catch (Throwable e) {
			// report silently so the rejected values can be inspected
			ACRA.getErrorReporter().handleSilentException(e);
		}
	}

	private void sendReport() {
		// send a diagnostic report with the current tracking state
		ErrorReporter err = ACRA.getErrorReporter();
		err.putCustomData("Tracking",
				String.valueOf(mServiceUtils.isRunning(TrackingService_.class)));
		err.putCustomData("Tracking Profile", mTrackingProfileManager.get()
				.name());
		err.putCustomData("Tracking Settings", mTrackingSettingsManager.get()
				.toString());

		Location location = mEventBus
				.getStickyEvent(Location.class);

		if (location != null) {
			err.putCustomData("Location", location.toString());
		}
		int gres = mGoogleManager.isGooglePlayServicesAvailable();
		// Zero from the availability check is shown as "OK", any other code as its number.
		String s = gres == 0 ? "OK" : String.valueOf(gres);
		err.putCustomData("GCM", "true");
		err.putCustomData("Google Play", s);
		err.putCustomData("Tracking Accuracy", ACCURACY_MAP.inverse().get(mMapPostSettingsManager.get().getPriority()));
		// A null exception still sends the report carrying the custom data set above.
		err.handleSilentException(null);
	}

	@Background
	void taskUpdated(TaskUpdateMessage message) {
		// Null or non-positive ids are ignored.
		if (message.id != null && message.id > 0) {
			mTaskSync.sync("UPDATE", Collections.singleton(message.id), "");
		}
	}

	@Background
	void taskCreated(TaskCreateMessage message) {
		if (message.id != null && message.id > 0) {
			mTaskSync.sync("CREATE", Collections.singleton(message.id), "");
		}
	}

	@Background
	void taskDeleted(TaskDeleteMessage message) {
		if (message.id != null && message.id > 0) {
			mTaskSync.sync(false, "DELETE", true, Collections.singleton(message.id), "");
		}
	}
	
	@Background
	void taskListDeleted(TaskListDeleteMessage message) {
		// Null or empty id lists send nothing.
		if (message.taskIds != null && !message.taskIds.isEmpty()) {
			mTaskSync.sync(false, "DELETE", true, message.taskIds, "");
		}
	}

	@Override
	public void visit(ApplicationUpdateMessage message) {
		mEventBus.post(new NotifyUpdateApplicationEvent(message.devVersion));
	}

	@Override
	public void visit(LogOffMessage message) {
		// Runs the menu action with index 3.
		mMenuManager.getMenuRunnable(3)
				.run();
	}

	@Override
	public void visit(NewInviteMessage message) {
		mEventBus.post(new NewInviteEvent(message.inviter));
	}

	@Override
	public void visit(NewMessageMessage message) {
		mEventBus.post(new NewMessageEvent(message.message, message.username,
				message.deviceId));
	}

	@Override
	public void visit(eu.rallanor.gcm.json.SendReportMessage message) {
		sendReport();
	}

	@Override
	public void visit(SettingsUpdateMessage message) {
		mUserSettingsSync.sync();
	}

	@Override
	public void visit(SyncExtraLocationMessage message) {
		mEventBus.post(new RequestExtraLocationEvent());
	}

	@Override
	public void visit(SyncLocationMessage message) {
		mTrackingSync.sync();
	}

	@Override
	public void visit(TaskCreateMessage message) {
		taskCreated(message);
	}

	@Override
	public void visit(TaskDeleteMessage message) {
		taskDeleted(message);
	}

	@Override
	public void visit(TaskListDeleteMessage message) {
		taskListDeleted(message);
	}

	@Override
	public void visit(TaskSyncMessage message) {
		mTaskSync.sync(false, true);
	}

	@Override
	public void visit(TaskUpdateMessage message) {
		taskUpdated(message);
	}

	@Override
	public void visit(TrackingMessage message) {
		boolean running = mServiceUtils.isRunning(TrackingService_.class);
		// Only changes state when the requested state differs from the current one, so repeats are
		// harmless.
		if (message.switchOn && !running) {
			TrackingService_.intent(this).start();
		} else if (!message.switchOn && running) {
			TrackingService_.intent(this).stop();
		}
	}

	@Override
	public void visit(TrackingSettingsMessage message) {
		trackingSettings(message);
	}

	@Override
	public void visit(TaskRecalculated message) {
		// Sticky so screens opened later still see the result; a successful recalculation also
		// refreshes tasks.
		mEventBus.postSticky(new TaskRecalcFinishedEvent(message.id, true));
		mTaskSync.sync(false, false);
	}

	@Override
	public void visit(TaskRecalculateFailed message) {
		mEventBus.postSticky(new TaskRecalcFinishedEvent(message.id, false));
	}

	@Override
	public void visit(TaskReorderStarted message) {
		mEventBus.postSticky(new TaskReorderStartedEvent());
	}

	@Override
	public void visit(TaskReorderFinished message) {
		mEventBus.postSticky(new TaskReorderFinishedEvent());
		mTaskSync.sync(false, false);
	}

	@Override
	public void visit(MessageBoxMessage message) {
		// Boxes without body text are not shown.
		if (message != null && !Strings.isNullOrEmpty(message.message)) {
			mEventBus.post(new MessageBoxEvent(message.title, message.message,
					message.icon));
		}
	}
}

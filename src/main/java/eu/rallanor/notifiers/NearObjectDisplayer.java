/*
 * Shows a single tap-to-dismiss banner describing tasks near the user, rendered from a per-user
 * template. show() runs in the background, compares the incoming task ids and processing task with
 * the ones last shown, and returns early when nothing changed; otherwise it clears banners and
 * renders one line per task. showMessage and cancelAllCroutons run on the UI thread, and
 * isShowing, prevDisplayTaskIds and prevProcTask carry state between those calls so that one
 * banner is up at a time. Sound or vibration goes with a new banner when the user settings ask for
 * it.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.text.Html;
import android.view.View;

import com.google.common.base.Strings;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import eu.rallanor.chunk.TaskTemplater;
import eu.rallanor.data.Settings;
import eu.rallanor.events.ObjectMoveCroutonVisibleEvent;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.EventBusProxy;
import eu.rallanor.utils.SoundVibrateNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean
public class NearObjectDisplayer {
	private static final String TAG = "NearObjectDisplayer";

	@RootContext
	Activity mContext;

	@Bean
	UserSettingsManager mUserSettingsManager;

	@Bean
	TaskTemplater mTaskTemplater;


	@Bean
	EventBusProxy mEventBus;
	
	@Bean
	SoundVibrateNotification mSoundVibrateNotif;

	/**
	 * Passed to SoundVibrateNotification.notify; its unit is defined by that class.
	 */
	int mVibrateNotifDuration = 500;
	
	/**
	 * Null means the setting has not been read yet; once read in showMessage it is cached, so
	 * later settings changes are not picked up by this instance.
	 */
	Boolean mDoSoundVibrateNotif = null;

	/**
	 * True while a banner from this instance is on screen; reset by a tap on it or by show() when
	 * the task set changes.
	 */
	private boolean isShowing = false;

	/**
	 * Used only as a set of the task ids last displayed (values are always ""); null until the
	 * first show().
	 */
	Map<Integer, String> prevDisplayTaskIds = null;
	
	/**
	 * Id of the processing task at the last change; 0 means none seen yet.
	 */
	Integer prevProcTask = 0;
	
    final ArrayList<Crouton> cr = new ArrayList<Crouton>(1);
    
	/**
	 * Replaces the remembered id set with the ids of pTasks; duplicate ids collapse into one key.
	 */
	private void buildDisplayTaskMap(final List<Task> pTasks) {
		prevDisplayTaskIds = new HashMap<Integer, String>(pTasks.size());
		for (Task task : pTasks) {
			Integer id = task.getId();
			prevDisplayTaskIds.put(id, "");
		}
	}

	@Background
	public void show(final List<Task> pTasks, final Task procTask) {
		// With no banner up, leftover banners are cleared, subject to the sticky-event check in
		// cancelAllCroutons.
		if (!isShowing) {
			cancelAllCroutons();
		}
		
		Integer procTaskId = 0;

		// Seeds prevProcTask the first time a processing task arrives, so the comparison below
		// does not count it as a change.
		if ((prevProcTask == 0) && (procTask != null)) {
			prevProcTask = procTask.getId();
		}
		
		if (procTask != null) {
			// A missing processing task counts as id 0, the same as the unseeded prevProcTask.
			procTaskId = procTask.getId();
		}

		// First call: remember the list and go straight to display.
		if (prevDisplayTaskIds == null) {
			buildDisplayTaskMap(pTasks);
		} 
		else {
			// Lists match when sizes are equal, the processing task id is the same and every
			// incoming id was shown before. Example: shown {3,5}, incoming {5,3} with the same
			// processing task matches and returns; incoming {3,7} fails on 7.
			boolean pTasksSameList = true;
			if ( (prevDisplayTaskIds.size() != pTasks.size())||
				(procTaskId.compareTo(prevProcTask) != 0)){
				pTasksSameList = false;
			}
			else {
				for (Task task : pTasks) {
					if (!prevDisplayTaskIds.containsKey(task.getId())) {
						pTasksSameList = false;
						break;
					}
				}
			}

			if (pTasksSameList) {
				return;
			}
			else {
				// On a change the banner state is reset so that showMessage displays the new text
				// instead of returning early.
				buildDisplayTaskMap(pTasks);
				prevProcTask = procTaskId;
				isShowing = false;
				cancelAllCroutons();
			}
		}

		Settings sett = mUserSettingsManager.getCurrentUserSettings();
		
		if (sett != null) {
			String nearTaskTemplate = sett.userSettings.programSettings.nearTaskTemplate;
			// With no settings or an empty template nothing is shown, yet the id set is already
			// updated, so the same list will not display later either.
			if (!Strings.isNullOrEmpty(nearTaskTemplate)) {
				showWithTemplate(nearTaskTemplate, pTasks);
			}
		}
	}

	private void showWithTemplate(String nearTaskTemplate, List<Task> pTasks) {

		// Each task's template output is parsed as HTML and reduced to plain text, one line per
		// task, then the final newline is removed; this relies on pTasks holding at least one
		// task.
		StringBuilder sb = new StringBuilder();
		for (Task task : pTasks) {
			sb.append(Html.fromHtml(mTaskTemplater.getFromTemplate(task, nearTaskTemplate)).toString());
			sb.append("\n");
		}
		sb.deleteCharAt(sb.length()-1);
		showMessage(sb.toString());

	}


	@UiThread
	void cancelAllCroutons() {
		// When a sticky ObjectMoveCroutonVisibleEvent reports visible, clearing is skipped
		// entirely.
		ObjectMoveCroutonVisibleEvent visibleEvent = mEventBus.getStickyEvent(ObjectMoveCroutonVisibleEvent.class);
		if ( (visibleEvent == null)||(!visibleEvent.visible) ) {
			Crouton.clearCroutonsForActivity(mContext);
			Crouton.cancelAllCroutons();		
		}
	}
	
	
	@UiThread
	void showMessage(String message) {
		// A call while a banner is up does nothing until a tap or a changed list resets isShowing.
		if (isShowing) {
			return;
		}
		
		// Read lazily; with no settings the field stays null and is read again on the next call.
		if (mDoSoundVibrateNotif == null) {
			Settings sett = mUserSettingsManager.getCurrentUserSettings();
			if (sett != null) {
				mDoSoundVibrateNotif = sett.userSettings.programSettings.nearObjectSoundVibrateNotify;
			}
		}
		
        // Define a custom style that will hold the font color.
        de.keyboardsurfer.android.widget.crouton.Style style = new Style.Builder()
				.setConfiguration(
						new Configuration.Builder().setInAnimation(0) // disable
                        // animation
                        .setDuration(Configuration.DURATION_INFINITE)
						.build()).setBackgroundColorValue(
								0xC033B5E5).setTextColor(android.R.color.black)
                .build();
		final Crouton crouton = Crouton.makeText(mContext, message, style);
		// The listener clears isShowing on this instance so the next changed list can show a
		// banner.
		final NearObjectDisplayer self = this;
		crouton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crouton.hide();
				self.isShowing = false;
			}
		});
		cr.add(crouton);
		
		// Null-checked first because unboxing a null Boolean would throw.
		if ( (mDoSoundVibrateNotif != null)&&
		(mDoSoundVibrateNotif) ){
			mSoundVibrateNotif.notify(mVibrateNotifDuration);
		}
		
		crouton.show();
		// Set after show() so later calls on the UI thread return early.
		isShowing = true;
	}

}

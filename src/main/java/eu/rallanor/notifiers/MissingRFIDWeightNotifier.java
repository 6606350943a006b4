/*
 * Listens on the event bus for RFIDWithMissingWeightEvent and, when the preference allows, shows
 * one banner listing each RFID with the missing-weight text. Registration happens after injection,
 * and the sticky event is processed then as well, so an event posted before this bean existed is
 * still shown. Both paths end in processRFIDSWithMissingWeight on a background thread, which
 * builds the text and hands it to the displayer. close() unregisters from the bus.
 */
package eu.rallanor.notifiers;

import android.app.Activity;
import android.util.Log;

import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.dao.RFIDData;
import eu.rallanor.events.RFIDWithMissingWeightEvent;
import eu.rallanor.utils.EventBusProxy;

import java.util.Iterator;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.StringRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class MissingRFIDWeightNotifier {

	@StringRes(R.string.missing_weight)
	String mMissWeight;

	@RootContext
	Activity mContext;

	@Bean
	EventBusProxy mEventBus;
	
	@Bean
	MissingRFIDWeightDisplayer mMissingRFIDWeightDisplayer;
	
	@Pref
	MapPostPref_ mPrefs;

	@AfterInject
	public void init() {
		mEventBus.register(this);
		processRFIDSWithMissingWeight(mEventBus.getStickyEvent(RFIDWithMissingWeightEvent.class));
	}

	/**
	 * Bus callback for each posted event; it only forwards to the background method.
	 */
	public void onEventAsync(RFIDWithMissingWeightEvent pRfids) {
		processRFIDSWithMissingWeight(pRfids);
	}

	@Background
	public void processRFIDSWithMissingWeight(RFIDWithMissingWeightEvent event) {
		// A null event, null list or empty list ends here, so the trimming below always has at
		// least one line to cut.
		if ((event == null) || (event.rfids == null) || (event.rfids.size() == 0)) {
			return;
		}
		
		// The show_rfid_no_weight preference turns the banner off; it is read on every event, so a
		// change applies to the next one.
		if (!mPrefs.show_rfid_no_weight().get()) {
			return;
		}
		
		String message = "";
		Iterator<RFIDData> iter = event.rfids.iterator();
		while (iter.hasNext()) {
			// Example: RFIDs A and B with "\n" as separator give "A <text>\nB <text>\n".
			message += (iter.next().getRfid() + " " + mMissWeight + System.getProperty("line.separator"));
		}
		// Cuts the final character, which with a one-character separator is the trailing newline,
		// giving "A <text>\nB <text>".
		message = message.substring(0, message.length() - 1);
		mMissingRFIDWeightDisplayer.showMessage(message);
		Log.v("TEST", "notify miss weights");
	}
	

	public void close() {
		mEventBus.unregister(this);
	}

}

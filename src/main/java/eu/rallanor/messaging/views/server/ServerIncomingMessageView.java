/*
 * Shows an incoming server message and lets the user react to it. bind first renders the sender,
 * text and times through the parent. Then, by message type, it adds yes/no buttons or a stored
 * answer (type 2), and for type 3 also coordinates and a show-on-map button. Each button carries
 * the message as its tag, so the click handlers read it back to broadcast the answer or to pass
 * the position to the map screen.
 */
package eu.rallanor.messaging.views.server;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.activities.MapTab;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.messaging.activities.ServerMessageActivity;
import eu.rallanor.messaging.data.ServerMessage;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.incoming_message)
public class ServerIncomingMessageView extends ServerMessageView {
	
	/**
	 * Action and extra keys of the broadcast sent by announceAnswer; receivers read the answer,
	 * send time and message id under these names.
	 */
	public static final String ANSWERED = "eu.rallanor.ANSWERED";
	public static final String ANSWER = "ANSWER";
	public static final String DATE = "DATE";
	public static final String ID = "ID";

	@ViewById(R.id.answer)
	TextView mAnswerView;
	@ViewById(R.id.yes)
	ImageButton mYesButton;
	@ViewById(R.id.no)
	ImageButton mNoButton;
	@ViewById(R.id.show_on_map)
	ImageButton mShowOnMapButton;

	public ServerIncomingMessageView(Context context) {
		super(context);
	}

	public void bind(ServerMessage message) {
		super.bind(message);
		int messageType = message.type;
		// Types other than 2 and 3 keep only the text and time set by the parent's bind.
		switch (messageType) {
		case 2:
			processMessageType2(message);
			break;
		case 3:
			processMessageType3(message);
			break;
		}
	}

	private void processMessageType3(ServerMessage message) {
		// Replaces the text the parent set and appends latitude and longitude, e.g. "<b>Base:
		// </b>Meet here 48.1 11.5".
		mTextView.setText(Html.fromHtml("<b>" + message.sender + ": </b>" + message.message + " "
				+ message.lat + " " + message.lon));
		processMessageType2(message);
		mShowOnMapButton.setTag(message);
		mShowOnMapButton.setVisibility(View.VISIBLE);
	}

	@Click(R.id.yes)
	void onYesButtonClick(View v) {
		ServerMessage message = (ServerMessage) v.getTag();
		announceAnswer(1, message.send_time, message.id);
	}

	@Click(R.id.no)
	void onNoButtonClick(View v) {
		ServerMessage message = (ServerMessage) v.getTag();
		announceAnswer(0, message.send_time, message.id);
	}

	@Click(R.id.show_on_map)
	void onShowOnMapClick(View v) {
		ServerMessage message = (ServerMessage) v.getTag();
		Intent intent = new Intent(getContext(), MapTab_.class);
		intent.putExtra("action", "show_target");
		intent.putExtra("lat", message.lat);
		intent.putExtra("lon", message.lon);
		intent.putExtra("comment", message.message);
		Message msg = new Message();
		msg.obj = intent;
		msg.what = 2;
		// The message activity is told to finish through an empty message with what 0. The map tab
		// receives the intent as msg.obj with what 2.
		ServerMessageActivity.finishActivityHandler.sendEmptyMessage(0);
		MapTab.showOnMapHandler.sendMessage(msg);
	}

	private void processMessageType2(ServerMessage message) {
		// answered 0 means unanswered, and both buttons get the message as their tag for the click
		// handlers. 1 shows the stored comment. Any other value changes nothing.
		switch (message.answered) {
		case 0:
			mYesButton.setTag(message);
			mNoButton.setTag(message);
			mYesButton.setVisibility(View.VISIBLE);
			mNoButton.setVisibility(View.VISIBLE);
			break;
		case 1:
			mAnswerView.setText(message.comment);
			mAnswerView.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void announceAnswer(int answer, long date, int id) {
		Intent intent = new Intent(ANSWERED);
		intent.putExtra(ANSWER, answer);
		intent.putExtra(DATE, date);
		intent.putExtra(ID, id);
		getContext().sendBroadcast(intent);
	}

}

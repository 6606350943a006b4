/*
 * Base view for one server chat message. bind writes the time line, then the HTML-rendered text
 * after a bold "sender: " prefix. When the sender is null or empty, the prefix uses the localized
 * "me" label.
 */
package eu.rallanor.messaging.views.server;

import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.base.Strings;

import eu.rallanor.R;
import eu.rallanor.messaging.data.ServerMessage;
import eu.rallanor.messaging.utils.TimeUtils;

import hirondelle.date4j.DateTime;

import java.util.TimeZone;

import org.androidannotations.annotations.EView;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EView
public class ServerMessageView extends LinearLayout {

	@ViewById(R.id.text)
	TextView mTextView;
	@ViewById(R.id.time)
	TextView mTimeView;
	@ViewById(R.id.progress)
	ProgressBar mProgress;
	@ViewById(R.id.image_layout)
	LinearLayout mImageLayout;

	@StringRes(R.string.me)
	String mMeString;
	@StringRes(R.string.server)
	String mServerString;

	public ServerMessageView(Context context) {
		super(context);
	}

	public void bind(ServerMessage message) {
		String sender = message.sender;
		setSendTime(message);
		sender = Strings.isNullOrEmpty(sender) ? mMeString : sender;
		mTextView.setText(Html.fromHtml("<b>" + sender + ": </b>" + message.message));
	}

	private void setSendTime(ServerMessage message) {
		TimeZone tz = TimeZone.getDefault();
		String sender = message.sender;
		DateTime date;
		// Messages whose sender equals the server label have their send time shifted back by the
		// default zone's offset at that instant, e.g. 7,200,000 ms earlier in a UTC+2 zone. All
		// other messages use send_time as given.
		if (!Strings.isNullOrEmpty(sender) && sender.equals(mServerString)) {
			date = DateTime.forInstant(message.send_time - tz.getOffset(message.send_time), tz);
		} else {
			date = DateTime.forInstant(message.send_time, tz);
		}
		String timeFormat = TimeUtils.getTimeString(date, tz);
		StringBuilder time = new StringBuilder(date.format(timeFormat));
		// Only messages with a non-empty sender also show the receive time, in parentheses after
		// the send time.
		if (!Strings.isNullOrEmpty(sender)) {
			DateTime received = DateTime.forInstant(message.receive_time, tz);
			String receivedFormat = TimeUtils.getTimeString(received, tz);
			time.append(" ").append("(").append(received.format(receivedFormat)).append(")");
		}
		mTimeView.setText(time);
	}
}

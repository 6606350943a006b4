/*
 * Shows the conversation with the server as a list of the newest rows from the local messages
 * table, and sends typed messages or yes/no replies to the tracking server as a binary packet over
 * a Connection. getLastMessages fills the list adapter at start-up, after each successful send and
 * whenever newMessageHandler is signalled. An ANSWERED broadcast stores answer, date and _id and
 * opens the reply dialog, whose send button calls sendMessage. sendMessage builds the packet,
 * posts it from a background thread and hands the reply byte to a UI-thread Handler. That Handler
 * then saves or updates the row and reloads the list, or shows an error.
 */
package eu.rallanor.messaging.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.activities.TabLayoutActivity;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.data.MapPostSettings;
import eu.rallanor.db.MessageDB;
import eu.rallanor.listeners.DismissDialogOnClickListener;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.messaging.adapters.ServerMessageAdapter;
import eu.rallanor.messaging.data.ServerMessage;
import eu.rallanor.utils.Connection;
import eu.rallanor.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(R.layout.messages)
public class ServerMessageActivity extends ListActivity implements View.OnClickListener,
		TextView.OnEditorActionListener {

	/**
	 * Current list contents; static, and also read by the layout listener to find the scroll
	 * target.
	 */
	private static ArrayList<ServerMessage> messages;
	private static final String TAG = "MessagesFromServer";
	private static ServerMessageAdapter messageAdapter;
	/**
	 * Set true in onResume and false in onDestroy or onBackPressed; readable by other classes.
	 */
	public static boolean isVisible;
	private static Handler mSendMessageHandler;
	MessageDB messageDB;
	/**
	 * Window size for getLastMessages; raised by one after each sent plain message so the new row
	 * does not push the oldest shown row out.
	 */
	static int MAX_MESSAGE_COUNT = 10;
	public static int otherID;
	/**
	 * Any message sent here reloads the list from the database on the UI thread.
	 */
	public static Handler newMessageHandler;
	SharedPreferences prefs;
	SharedPreferences.Editor edit;
	private static Handler progressHandler;
	BroadcastReceiver receiver = null;
	BroadcastReceiver otherReceiver = null;
	EditText comment;
	Button sendButton2;
	Button cancelButton;
	static SQLiteDatabase db;
	int height = 0;
	Dialog answerDialog;
	/**
	 * answer, date and _id come from the last ANSWERED broadcast and are read later by onClick,
	 * sendMessage and the database update.
	 */
	int answer;
	long date;
	int _id;
	/**
	 * Label such as the yes string plus ": " plus the comment, written into the answer column once
	 * the reply is confirmed.
	 */
	String myAnswer = "";
	ProgressDialog fileProgress;
	/**
	 * Any message sent here finishes the activity.
	 */
	public static Handler finishActivityHandler;

	@AfterViews
	void init() {
		// Rows are matched against otherID, which starts here at -1.
		otherID = -1;
		// One Dialog instance is built once and reused for both the yes and the no reply.
		answerDialog = new Dialog(ServerMessageActivity.this);
		answerDialog.getWindow().setFlags(LayoutParams.FLAG_BLUR_BEHIND, LayoutParams.FLAG_BLUR_BEHIND);
		answerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		answerDialog.setContentView(R.layout.dialog);
		answerDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
		// Receivers are registered before the list loads so an ANSWERED broadcast can already open
		// the dialog.
		registerReceiver();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		edit = prefs.edit();
		messages = new ArrayList<ServerMessage>();
		// Loads at most MAX_MESSAGE_COUNT of the newest matching rows, oldest first.
		messages = getLastMessages();

		// what 0 hides the spinner and re-enables the send button; any other value shows it and
		// disables the button, so a second send cannot start while one is pending.
		progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					progress.setVisibility(View.GONE);
					sendButton.setClickable(true);
				} else {
					progress.setVisibility(View.VISIBLE);
					sendButton.setClickable(false);
				}
			}
		};

		messageAdapter = new ServerMessageAdapter(this, messages);
		this.setListAdapter(messageAdapter);
		// File attachments are not offered in this screen.
		attachButton.setVisibility(View.GONE);
		mMessage.setOnEditorActionListener(this);
		mCaption.setText(otherCaption);
		// Fires on every layout pass; a change in list height, such as the keyboard opening or
		// closing, scrolls to the end so the newest message stays visible.
		this.getListView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (height > getListView().getHeight() || height < getListView().getHeight()) {
					getListView().smoothScrollToPosition(messages.size());
				}
				// Remembered so the next pass only scrolls when the height actually changed.
				height = getListView().getHeight();
			}
		});
		finishActivityHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		};

		newMessageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Replaces both the static list and the adapter, so the layout listener then
				// scrolls on the new list.
				messages = getLastMessages();
				messageAdapter = new ServerMessageAdapter(ServerMessageActivity.this, messages);
				setListAdapter(messageAdapter);
			}
		};
		Utils.setupUI(findViewById(R.id.parent), this);
	}

	@Override
	public void onResume() {
		super.onResume();
		isVisible = true;
		// Registration happens again only after onPause cleared a receiver to null.
		if (receiver == null || otherReceiver == null) {
			registerReceiver();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; it is logged and the field keeps its value.
			try {
				unregisterReceiver(receiver);
				receiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error", e);
			}
		}
		if (otherReceiver != null) {
			try {
				unregisterReceiver(otherReceiver);
				otherReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error", e);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isVisible = false;
		// Same release as onPause, for a destroy that comes without a prior pause unregistering.
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
				receiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error", e);
			}
		}
		if (otherReceiver != null) {
			try {
				unregisterReceiver(otherReceiver);
				otherReceiver = null;
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error", e);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isVisible = false;
		// With the tab screen not marked visible, it is opened before this activity finishes.
		if (!TabLayoutActivity.isVisible) {
			startActivity(new Intent(this, TabLayoutActivity_.class));
			finish();
		}
	}

	/**
	 * Returns every row whose sender equals otherID, oldest first by receivedDate, with no count
	 * limit, through the static db handle.
	 */
	public ArrayList<ServerMessage> getAllMessages() {
		ArrayList<ServerMessage> originalMessages = new ArrayList<ServerMessage>();
		String[] columns = new String[] { "message", "sender", "date", "id", "type", "answered", "answer", "latitude",
				"longitude", "receivedDate" };
		Cursor cursor = db.query("messages", columns, null, null, null, null, "receivedDate");
		cursor.moveToFirst();

		try {
			// For an empty table the cursor reports both before-first and after-last, so the loop
			// body never runs.
			while (!cursor.isAfterLast() && !cursor.isBeforeFirst()) {
				if (cursor.getInt(1) == otherID) {
					originalMessages
							.add(new ServerMessage(cursor.getString(0), otherCaption, cursor.getLong(2), cursor
									.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor
									.getInt(7), cursor.getInt(8), cursor.getLong(9)));
				}
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}

		return originalMessages;
	}

	public ArrayList<ServerMessage> getLastMessages() {
		ArrayList<ServerMessage> originalMessages = new ArrayList<ServerMessage>();

		// Opens a fresh helper each call and closes both before returning, so the static db is
		// closed after every reload.
		messageDB = new MessageDB(this);
		db = messageDB.getWritableDatabase();
		String[] columns = new String[] { "message", "sender", "date", "id", "type", "answered", "answer", "latitude",
				"longitude", "sentTo", "receivedDate" };
		Cursor cursor = db.query("messages", columns, null, null, null, null, "receivedDate");
		// Starts at the newest row, since the query sorts ascending by receivedDate.
		cursor.moveToLast();

		int i = 0;
		try {
			// Walks backwards, stopping after MAX_MESSAGE_COUNT matches or at the first row. With
			// 15 matching rows and a limit of 10, the 10 newest are taken.
			while (!cursor.isAfterLast() && !cursor.isBeforeFirst() && i != MAX_MESSAGE_COUNT) {
				// A row whose sender is otherID is shown with the server caption as sender.
				if (cursor.getInt(1) == otherID) {
					originalMessages
							.add(new ServerMessage(cursor.getString(0), otherCaption, cursor.getLong(2), cursor
									.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor
									.getInt(7), cursor.getInt(8), cursor.getLong(10)));
					Log.v(TAG,
							"Message: " + cursor.getString(0) + ", " + otherCaption + ", " + cursor.getLong(2) + ", "
									+ cursor.getInt(3) + ", " + cursor.getInt(4) + ", " + cursor.getInt(5) + ", "
									+ cursor.getString(6) + ", " + cursor.getInt(7) + ", " + cursor.getInt(8) + ", "
									+ cursor.getLong(10));
				} else if (cursor.getInt(9) == otherID) {
					// A row sent to otherID keeps its stored sender, which is empty for rows
					// written by this activity.
					originalMessages.add(new ServerMessage(cursor.getString(0), cursor.getString(1), cursor.getLong(2),
							cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7),
							cursor.getInt(8), cursor.getLong(10)));
					Log.v(TAG, "Message: " + cursor.getString(0) + ", " + cursor.getString(1) + ", " + cursor.getLong(2)
							+ ", " + cursor.getInt(3) + ", " + cursor.getInt(4) + ", " + cursor.getInt(5) + ", "
							+ cursor.getString(6) + ", " + cursor.getInt(7) + ", " + cursor.getInt(8) + ", "
							+ cursor.getLong(10));
				}
				// Only matching rows count toward the limit; other conversations are skipped
				// without using up the window.
				if (cursor.getInt(1) == otherID || cursor.getInt(9) == otherID) {
					i++;
				}
				cursor.moveToPrevious();
			}
		} finally {
			cursor.close();
		}

		ArrayList<ServerMessage> orderedMessages = new ArrayList<ServerMessage>();
		// Reverses the newest-first list into oldest-first order for display.
		for (int k = originalMessages.size() - 1; k >= 0; k--) {
			orderedMessages.add(originalMessages.get(k));
		}
		db.close();
		messageDB.close();
		return orderedMessages;
	}

	public void registerReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				new Thread() {
					public void run() {
						Log.v(TAG, "new message");
					}
				}.start();
			}
		};
		registerReceiver(receiver, new IntentFilter("eu.rallanor.NEW_MESSAGE"));

		otherReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// ANSWER picks the dialog: 1 shows yes, 0 shows no, any other value (including a
				// missing extra, -1) shows nothing but still overwrites date and _id.
				answer = intent.getIntExtra("ANSWER", -1);
				date = intent.getLongExtra("DATE", 0);
				_id = intent.getIntExtra("ID", 0);
				if (answer == 1) {
					// showDialog calls onCreateDialog only the first time and onPrepareDialog
					// every time, which sets the label.
					showDialog(1);
				} else if (answer == 0) {
					showDialog(0);
				}
			}
		};
		registerReceiver(otherReceiver, new IntentFilter("eu.rallanor.ANSWERED"));
	}

	@Override
	public Dialog onCreateDialog(int id) {
		TextView answer = (TextView) answerDialog.findViewById(R.id.answer);
		comment = (EditText) answerDialog.findViewById(R.id.message);
		sendButton2 = (Button) answerDialog.findViewById(R.id.sendDialog);
		cancelButton = (Button) answerDialog.findViewById(R.id.cancelDialog);
		// The activity handles both dialog buttons in onClick.
		sendButton2.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		switch (id) {
		case 0:
			answer.setText(R.string.no);
		case 1:
			answer.setText(R.string.yes);
		default:
			break;
		}
		return answerDialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		// Runs before each showing of the reused dialog, so the yes/no label always matches the id
		// passed to showDialog.
		TextView answer = (TextView) answerDialog.findViewById(R.id.answer);
		sendButton2 = (Button) answerDialog.findViewById(R.id.sendDialog);
		switch (id) {
		case 0:
			answer.setText(R.string.no);
			break;
		case 1:
			answer.setText(R.string.yes);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Unlike the main send button, an empty comment is still sent here, because the yes/no
		// value itself is the content.
		if (v.getId() == R.id.sendDialog) {
			if (answer == 1) {
				myAnswer = getResources().getString(R.string.yes) + ": " + comment.getText().toString().trim();
				sendMessage(comment.getText().toString().trim(), 1);
			} else if (answer == 0) {
				myAnswer = getResources().getString(R.string.no) + ": " + comment.getText().toString().trim();
				sendMessage(comment.getText().toString().trim(), 0);
			}
			// The keyboard is hidden before the dialog closes so it does not stay over the list.
			InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(comment.getWindowToken(), 0);
			answerDialog.dismiss();
		}
		if (v.getId() == R.id.cancelDialog) {
			answerDialog.dismiss();
		}
	}

	@ViewById(R.id.caption)
	TextView mCaption;

	@ViewById(R.id.message)
	EditText mMessage;

	@ViewById(R.id.send)
	ImageButton sendButton;

	@ViewById(R.id.progress)
	ProgressBar progress;

	@ViewById(R.id.add_files)
	ImageButton attachButton;

	@StringRes(R.string.server)
	String otherCaption;

	@Click(R.id.send)
	void sendMessage() {
		// Blank or whitespace-only text is never sent.
		if (mMessage.getText().toString().trim().length() == 0) {
			return;
		}
		// -1 marks a plain message rather than a yes/no reply.
		sendMessage(mMessage.getText().toString().trim(), -1);
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mMessage.getWindowToken(), 0);
	}

	public void sendMessage(final String text, final int answer) {
		byte[] sok;
		int type;
		// Type byte is 2 for a reply and 1 for a plain message.
		if (answer == 1 || answer == 0) {
			type = 2;
		} else {
			type = 1;
		}
		try {
			// Two fixed leading bytes start every packet.
			byte[] sb = { (byte) 70, (byte) 66 };
			final int messageId;
			if (answer == 1 || answer == 0) {
				// A reply reuses the ID from the ANSWERED broadcast so it refers to that message.
				messageId = _id;
			} else {
				// Plain messages take a counter from preferences that starts at 1 and is saved
				// before the send. A failed send still uses up its value, and at Integer.MAX_VALUE
				// the stored value wraps back to 1.
				messageId = prefs.getInt("messageID", 1);
				if (messageId == Integer.MAX_VALUE) {
					edit.putInt("messageID", 1);
					edit.commit();
				} else {
					edit.putInt("messageID", messageId + 1);
					edit.commit();
				}
			}
			// All multi-byte integers in the packet are written little-endian by reversing
			// ByteBuffer's big-endian output.
			byte[] id = invertBytes(ByteBuffer.allocate(4).putInt(messageId).array());
			long currentGMTTime = System.currentTimeMillis();
			// Seconds since the epoch plus the local time zone offset, so the packet carries local
			// time. An offset of 3600000 ms adds 3600 seconds.
			int currentTime = (int) ((currentGMTTime / 1000) + (TimeZone.getDefault().getOffset(currentGMTTime)) / 1000);
			byte[] timestamp = invertBytes(ByteBuffer.allocate(4).putInt(currentTime).array());
			byte[] separator1 = invertBytes(ByteBuffer.allocate(4).putInt(0).array());
			byte[] separator2 = invertBytes(ByteBuffer.allocate(4).putInt(0).array());
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			long imei = UserManager_.getInstance_(this).getLoggedInUser().getUserId();
			// The sum is computed as a double and then cast to long before being written as 8
			// big-endian bytes.
			byte[] logIdArray = ByteBuffer.allocate(8).putLong((long) (imei + 1E14)).array();
			byte[] idTemp = new byte[7];
			// Copies bytes 1 to 7, dropping the most significant byte, so only the low 7 bytes of
			// that value are sent.
			for (int i = 1; i < logIdArray.length; i++) {
				idTemp[i - 1] = logIdArray[i];
			}
			byte contentStart = 1;
			if (answer == 1 || answer == 0) {
				// The single content byte, 0 or 1, is written only in the reply layout; plain
				// messages have no such byte.
				contentStart = (byte) (answer & 0xFF);
			}

			byte[] badtext = text.getBytes("UTF-8");

			short length;
			if (answer == 1 || answer == 0) {
				// length counts the packet minus 11 bytes. The fixed header is 28 bytes
				// (2+7+1+2+4+4+4+4), plus 1 content byte for replies. For a 2-byte reply text,
				// length is 20 and the buffer is 31 bytes, exactly filled.
				length = (short) (badtext.length + 18);
			} else {
				length = (short) (badtext.length + 17);
			}
			byte[] finalLength = invertBytes(ByteBuffer.allocate(2).putShort(length).array());

			if (answer == 1 || answer == 0) {
				sok = ByteBuffer.allocate(length + 11).put(sb[0]).put(sb[1]).put(idTemp).put((byte) type)
						.put(finalLength).put(id).put(separator1).put(separator2).put(timestamp).put(contentStart).put(badtext)
						.array();
			} else {
				sok = ByteBuffer.allocate(length + 11).put(sb[0]).put(sb[1]).put(idTemp).put((byte) type)
						.put(finalLength).put(id).put(separator1).put(separator2).put(timestamp).put(badtext).array();
			}
			// The checksum covers the whole packet and is appended as its last byte, making it
			// length+12 bytes long.
			byte checkSum = Utils.twosCompliment(sok);
			final byte[] sBytes = ByteBuffer.allocate((int) length + 12).put(sok).put(checkSum).array();
			Log.v(TAG, "out message");
			Log.v(TAG, " ");
			// Dumps each packet byte in hex to standard output.
			for (byte b : sBytes) {
				System.out.format("0x%x ", b);
			}
			Log.v(TAG, "\n");

			// Server address and port are read from preferences, with defaults when they are
			// unset.
			final String ip = preferences.getString("IP_address", "203.0.113.10");
			final int port = Integer.parseInt(preferences.getString("Port", MapPostSettings.DEFAULT_TRACKING_SERVER_PORT));
			final Connection connection = new Connection(ip, port);
			// The spinner appears before the thread starts and is hidden again for every result at
			// the start of handleMessage.
			progressHandler.sendEmptyMessage(1);

			// Created on the UI thread, so handleMessage runs there even though the send thread
			// posts to it.
			mSendMessageHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					progressHandler.sendEmptyMessage(0);
					// Status 1 means accepted; any other reply byte, or -1 after an exception,
					// leads to the error dialog.
					if (msg.what == 1) {
						mMessage.setText("");
						if (answer == 1 || answer == 0) {
							messageDB = new MessageDB(ServerMessageActivity.this);
							db = messageDB.getWritableDatabase();
							// The replied-to row is found by the id and date from the broadcast,
							// then marked answered with the myAnswer label.
							String where = "id=" + _id + " AND date=" + date;
							ContentValues values = new ContentValues();
							values.put("answered", 1);
							values.put("answer", myAnswer);
							db.update("messages", values, where, null);
							db.close();
							messageDB.close();
							ArrayList<ServerMessage> originalMessages = new ArrayList<ServerMessage>();
							originalMessages = getLastMessages();
							ServerMessageAdapter messageAdapter = new ServerMessageAdapter(ServerMessageActivity.this,
									originalMessages);
							setListAdapter(messageAdapter);
						} else {
							messageDB = new MessageDB(ServerMessageActivity.this);
							db = messageDB.getWritableDatabase();

							// Both date and receivedDate are set to now, so the new row sorts as
							// newest. sender is empty and sentTo is otherID, so getLastMessages
							// picks it up through its sentTo branch.
							long date = System.currentTimeMillis();
							ContentValues values = new ContentValues(3);
							values.put("message", text);
							values.put("sender", "");
							values.put("sentTo", otherID);
							values.put("date", date);
							values.put("id", messageId);
							values.put("type", 1);
							values.put("answered", 1);
							values.put("receivedDate", date);
							db.insert("messages", null, values);
							db.close();
							messageDB.close();
							MAX_MESSAGE_COUNT++;
							ArrayList<ServerMessage> originalMessages = new ArrayList<ServerMessage>();
							originalMessages = getLastMessages();
							ServerMessageAdapter messageAdapter = new ServerMessageAdapter(ServerMessageActivity.this,
									originalMessages);
							setListAdapter(messageAdapter);
						}
					} else {
						// No dialog is built once the activity is finishing, since it could not be
						// shown.
						if (!isFinishing()) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(ServerMessageActivity.this);
							dialog.setTitle(getResources().getString(R.string.error));
							dialog.setMessage(getResources().getString(R.string.message_not_sent));
							dialog.setCancelable(true);
							dialog.setNeutralButton(getResources().getString(android.R.string.ok),
									new DismissDialogOnClickListener());
							final AlertDialog alert = dialog.create();
							alert.show();
						}
					}
					super.handleMessage(msg);
				}
			};

			// The thread keeps its own Handler, so a later sendMessage replacing the static field
			// does not redirect this result.
			final Handler sendHandler = mSendMessageHandler;
			new Thread() {
				public void run() {
					int status;
					try {
						byte[] reply = connection.sendBytes(sBytes);
						// The first reply byte is read as unsigned, 0 to 255.
						status = reply[0] & 0xFF;
					} catch (Exception e) {
						Log.e(TAG, "Error", e);
						status = -1;
					}
					sendHandler.sendEmptyMessage(status);
				}
			}.start();
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error", e);
		}
	}

	// reverses the byte order in place (big-endian to little-endian)
	public static byte[] invertBytes(byte[] bytes) {
		// Swaps pairs from both ends toward the middle; for 4 bytes, 0 swaps with 3 and 1 with 2,
		// and an odd middle byte stays in place.
		for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
			byte temp = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = temp;
		}
		return bytes;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Non-ACTION_DOWN key events are consumed without sending, so one Enter press sends once.
		// A null event from an IME action button sends.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return true;
		}
		sendMessage();
		return true;
	}
}

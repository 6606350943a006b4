package eu.rallanor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of the messages exchanged with the server, one row per message in the table
 * "messages". sender is the id of the device that sent it ("" for our own messages) and sentTo
 * the device it went to; dates are in milliseconds.
 */
public class MessageDB extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "messages.db";

	private static final int DATABASE_VERSION = 1;

	private static final String CREATE_MESSAGES = "CREATE TABLE messages ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "message TEXT, "
			+ "sender INTEGER, "
			+ "sentTo INTEGER, "
			+ "date INTEGER, "
			+ "id INTEGER, "
			+ "type INTEGER, "
			+ "answered INTEGER, "
			+ "answer TEXT, "
			+ "latitude INTEGER, "
			+ "longitude INTEGER, "
			+ "receivedDate INTEGER)";

	public MessageDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_MESSAGES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There is only the first version so far.
	}
}

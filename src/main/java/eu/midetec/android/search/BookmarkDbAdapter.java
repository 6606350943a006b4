package eu.midetec.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import eu.midetec.android.route.RouteStop;
import eu.midetec.maps.Coordinate;
import eu.midetec.maps.Region;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.search.data.SearchResultGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to query the bookmark SQLite database.
 */
public class BookmarkDbAdapter {
	/**
	 * Bookmark/Recent identifier column name.
	 */
	public static final String KEY_ID = "_id";

	/**
	 * Bookmark name column name.
	 */
	public static final String KEY_NAME = "name";

	/**
	 * Format column name.
	 */
	public static final String KEY_FORMAT = "format";

	/**
	 * X coordinate column name.
	 */
	public static final String KEY_X = "x";

	/**
	 * Y coordinate column name.
	 */
	public static final String KEY_Y = "y";

	/**
	 * Region left bound column name.
	 */
	public static final String KEY_L = "l";

	/**
	 * Region top bound column name.
	 */
	public static final String KEY_T = "t";

	/**
	 * Region right bound column name.
	 */
	public static final String KEY_R = "r";

	/**
	 * Region bottom bound column name.
	 */
	public static final String KEY_B = "b";

	/**
	 * Object type column name.
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * Object identifier column name.
	 */
	public static final String KEY_OBJECT_ID = "object_id";

	/**
	 * Recent column name.
	 */
	public static final String KEY_RECENT = "recent";

	/**
	 * Last search date column name.
	 */
	public static final String KEY_LAST_DATE = "last_date";

	public static final String KEY_CURRENT_LOCATION = "current_location";

	public static final String KEY_SORT = "sort";

	public static final String KEY_ROUTE_ID = "route_id";

	private static final String DB_NAME = "bookmarks.db";

	private static final int DB_VERSION = 1;

	private static final String DB_TABLE_BOOKMARK = "bookmark";

	private static final String DB_TABLE_ROUTE = "route";

	private static final String DB_TABLE_ROUTE_STOP = "route_stop";

	/**
	 * Database open/upgrade helper
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Bookmarks and recent searches share one table. The recent column is 1 for a recent
			// search and 0 for a bookmark. The region and object columns are filled only for
			// "line" results.
			db.execSQL("CREATE TABLE " + DB_TABLE_BOOKMARK + " ("
					+ KEY_ID + " integer primary key autoincrement, "
					+ KEY_NAME + " text not null, " + KEY_RECENT + " integer not null, "
					+ KEY_LAST_DATE + " integer, " + KEY_FORMAT + " text not null, "
					+ KEY_X + " float, "
					+ KEY_Y + " float, " + KEY_TYPE + " text, "
					+ KEY_OBJECT_ID + " integer, "
					+ KEY_L + " float, "
					+ KEY_T + " float, "
					+ KEY_R + " float, "
					+ KEY_B + " float)");

			db.execSQL("CREATE TABLE " + DB_TABLE_ROUTE + " ("
					+ KEY_ID + " integer primary key autoincrement, "
					+ KEY_NAME + " text not null)");

			// The sort column keeps the stop order within a route. It is assigned 0, 1, 2 and so
			// on by saveRoute and read back in ascending order.
			db.execSQL("CREATE TABLE " + DB_TABLE_ROUTE_STOP + " ("
					+ KEY_ID + " integer primary key autoincrement, "
					+ KEY_ROUTE_ID + " integer not null,"
					+ KEY_CURRENT_LOCATION + " integer not null, "
					+ KEY_NAME + " text,"
					+ KEY_X + " float not null, "
					+ KEY_Y + " float not null, "
					+ KEY_SORT + " integer not null, "
					+ "FOREIGN KEY(" + KEY_ROUTE_ID + ") REFERENCES " + DB_TABLE_ROUTE + "(" + KEY_ID + "))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	private DbHelper mDbHelper;

	private SQLiteDatabase mDb;

	private final Context mContext;

	public BookmarkDbAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Must be called before any query method. Until then mDb is null, and every query would throw.
	 */
	public BookmarkDbAdapter open() {
		mDbHelper = new DbHelper(mContext);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the database handle first, then the helper that opened it. Only valid after open().
	 */
	public void close() {
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Get bookmark/recent search by identifier.
	 * 
	 * @param id
	 *            Bookmark identifier.
	 * @return Bookmark data or <var>null</var> if not found.
	 */
	public SearchResultData getBookmark(long id) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(DB_TABLE_BOOKMARK);

		String selection = KEY_ID + " = ?";
		String selectionArgs[] = new String[] { String.valueOf(id) };

		// The column order here fixes the indexes read below: 0 is the id, 2 the name, 3 the
		// format, 4 and 5 the coordinate, 6 to 9 the region, 10 the type and 11 the object id.
		Cursor c = builder.query(mDb, new String[] { KEY_ID, KEY_RECENT, KEY_NAME, KEY_FORMAT, KEY_X, KEY_Y, KEY_L,
				KEY_T, KEY_R, KEY_B, KEY_TYPE, KEY_OBJECT_ID }, selection, selectionArgs, null, null, null);

		// An unknown id yields an empty cursor. The cursor is closed and null is returned.
		if (c == null) {
			return null;
		} else if (!c.moveToFirst() || c.getCount() == 0) {
			c.close();
			return null;
		}

		SearchResultData res = new SearchResultData();
		res.setGroup(new SearchResultGroup());
		res.localId = c.getInt(0);
		res.setName(c.getString(2));
		res.getGroup().setFormat(c.getString(3));
		res.setCoordinate(new Coordinate(c.getDouble(4), c.getDouble(5)));
		// Only "line" results store a region, type and object id. Other formats return only a name
		// and a coordinate.
		if ("line".equals(res.getGroup().getFormat())) {
			res.setRegion(new Region(c.getDouble(6), c.getDouble(7), c.getDouble(8), c.getDouble(9)));
			res.getGroup().setType(c.getString(10));
			res.setId(c.getInt(11));
		}

		c.close();
		return res;
	}

	/**
	 * Get saved bookmarks or recent searches cursor.
	 * 
	 * @param recent
	 *            Recent searches if <var>true</var> otherwise bookmarks.
	 * @return Cursor positioned at the first row or <var>null</var> if there are no rows.
	 */
	public Cursor getBookmarks(boolean recent) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(DB_TABLE_BOOKMARK);

		String selection;
		String orderBy;
		if (recent) {
			selection = KEY_RECENT + " = 1";
			orderBy = KEY_LAST_DATE + " desc";
		} else {
			selection = KEY_RECENT + " = 0";
			orderBy = KEY_NAME + " asc";
		}

		// Recent searches are listed newest first and bookmarks by name. The cursor is returned
		// already on its first row, and the caller must close it.
		Cursor c = builder.query(mDb, new String[] { KEY_ID, KEY_NAME }, selection, null, null, null, orderBy);

		if (c == null) {
			return null;
		} else if (!c.moveToFirst() || c.getCount() == 0) {
			c.close();
			return null;
		}

		return c;
	}

	/**
	 * Add a new bookmark to the database.
	 * 
	 * @param name
	 *            Bookmark name
	 * @param coord
	 *            Bookmark coordinate
	 * @return The created bookmark.
	 */
	public SearchResultData createBookmark(String name, Coordinate coord) {
		ContentValues values = new ContentValues();

		values.put(KEY_RECENT, 0);
		values.put(KEY_FORMAT, "point");
		values.put(KEY_NAME, name);
		values.put(KEY_X, coord.x);
		values.put(KEY_Y, coord.y);

		// insert returns the new row id, or -1 if the insert failed. With -1, getBookmark finds no
		// row and this returns null.
		return getBookmark(mDb.insert(DB_TABLE_BOOKMARK, null, values));
	}

	/**
	 * Delete bookmark.
	 * 
	 * @param id
	 *            Bookmark identifier.
	 */
	public void deleteBookmark(long id) {
		String sql = "delete from " + DB_TABLE_BOOKMARK + " where " + KEY_ID + " = ?";
		mDb.execSQL(sql, new String[] { String.valueOf(id) });
	}

	/**
	 * Add a new recent search to the database.
	 * 
	 * @param data
	 *            Search result data.
	 */
	public void createRecent(SearchResultData data) {
		ContentValues values = new ContentValues();

		// Stored in seconds, not milliseconds. Recent searches are ordered by this value.
		values.put(KEY_LAST_DATE, System.currentTimeMillis() / 1000);
		String where;
		String whereArgs[];
		// A result without a local row is matched to an existing recent search by name. Repeating
		// a search refreshes that row instead of adding a duplicate.
		if (data.localId == 0) {
			where = KEY_RECENT + " = 1 AND " + KEY_NAME + " = ?";
			whereArgs = new String[] { data.getName() };

			values.put(KEY_FORMAT, data.getGroup().getFormat());
			values.put(KEY_X, data.getCoordinate().x);
			values.put(KEY_Y, data.getCoordinate().y);
			if ("line".equals(data.getGroup().getFormat())) {
				values.put(KEY_TYPE, data.getGroup().getType());
				values.put(KEY_OBJECT_ID, data.getId());
				values.put(KEY_L, data.getRegion().left);
				values.put(KEY_T, data.getRegion().top);
				values.put(KEY_R, data.getRegion().right);
				values.put(KEY_B, data.getRegion().bottom);
			}
		} else {
			where = KEY_ID + " = ?";
			whereArgs = new String[] { String.valueOf(data.localId) };
		}

		// update returns the number of rows changed. Only when no row matched is a new recent
		// search inserted. The name and recent flag are added at that point, so an update never
		// changes them.
		if (mDb.update(DB_TABLE_BOOKMARK, values, where, whereArgs) == 0) {
			values.put(KEY_NAME, data.getName());
			values.put(KEY_RECENT, 1);
			mDb.insert(DB_TABLE_BOOKMARK, null, values);

			// Keep only the 100 most recent searches
			String sql = "delete from " + DB_TABLE_BOOKMARK + " where " + KEY_ID + " in (select " + KEY_ID + " from " + DB_TABLE_BOOKMARK + " where " + KEY_RECENT + " = 1 order by " + KEY_LAST_DATE + " desc limit -1 offset "
					+ 100 + ")";
			mDb.execSQL(sql);
		}
	}

	/**
	 * Remove all recent searches from database.
	 */
	public void clearRecents() {
		String sql = "delete from " + DB_TABLE_BOOKMARK + " where " + KEY_RECENT + " = 1";
		mDb.execSQL(sql);
	}

	/**
	 * Save a route.
	 * 
	 * @param name
	 *            Route name.
	 * @param routeStops
	 *            Route stops.
	 */
	public void saveRoute(String name, List<RouteStop> routeStops) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);

		// The stop rows reference this new route id through their foreign key column.
		long routeId = mDb.insert(DB_TABLE_ROUTE, null, values);

		values = new ContentValues();
		// The same ContentValues object is reused for every stop. Each column is overwritten on
		// each pass, so no value from an earlier stop carries over.
		values.put(KEY_ROUTE_ID, routeId);

		int sort = 0;
		for (RouteStop rs : routeStops) {
			// The boolean is stored as an integer, which getRouteStops reads back as 1 for true.
			values.put(KEY_CURRENT_LOCATION, rs.userLocation);
			values.put(KEY_NAME, rs.getTitle());
			Coordinate coord = rs.getCoordinate();
			values.put(KEY_X, coord.x);
			values.put(KEY_Y, coord.y);
			values.put(KEY_SORT, sort);

			mDb.insert(DB_TABLE_ROUTE_STOP, null, values);
			++sort;
		}
	}

	/**
	 * Get a list of saved route names.
	 * 
	 * @return Saved route names or an empty array if no routes are saved.
	 */
	public String[] getRouteNames() {
		List<String> result = new ArrayList<String>();
		// This ordering must match getRouteId. Routes are addressed by their position in this
		// list, and the id breaks ties between equal names.
		Cursor cursor = mDb.query(DB_TABLE_ROUTE, new String[] { KEY_NAME }, null, null, null, null,
				KEY_NAME + " ASC, " + KEY_ID + " ASC");
		if (cursor.moveToFirst()) {
			do {
				result.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Get a route identifier.
	 * 
	 * @param position
	 *            Position in the list.
	 * @return Route identifier.
	 */
	private long getRouteId(int position) {
		// A value of 0 means no route at that position. Autoincrement ids start at 1, so 0 is
		// never a real id.
		long routeId = 0;
		Cursor cursor = mDb.query(DB_TABLE_ROUTE, new String[] { KEY_ID }, null, null, null, null, KEY_NAME + " ASC, "
				+ KEY_ID + " ASC");

		if (cursor.moveToPosition(position)) {
			routeId = cursor.getLong(0);
		}
		cursor.close();

		return routeId;
	}

	/**
	 * Get route stops.
	 * 
	 * @param position
	 *            Position in the list.
	 * @return Route stops.
	 */
	public List<RouteStop> getRouteStops(int position) {
		// The position is resolved against the current name ordering. If routes change between
		// listing and this call, a different route may be returned.
		long routeId = getRouteId(position);
		// Returns null for a position out of range, but an empty list for a route that has no
		// stops.
		if (routeId == 0) {
			return null;
		}

		List<RouteStop> result = new ArrayList<RouteStop>();

		Cursor cursor = mDb.query(DB_TABLE_ROUTE_STOP, new String[] { KEY_CURRENT_LOCATION, KEY_NAME, KEY_X, KEY_Y },
				KEY_ROUTE_ID + " = ?", new String[] { String.valueOf(routeId) }, null, null, KEY_SORT + " ASC");

		if (cursor.moveToFirst()) {
			do {
				RouteStop rs = new RouteStop(cursor.getString(1), new Coordinate(cursor.getDouble(2), cursor.getDouble(3)));
				rs.userLocation = 1 == cursor.getInt(0);

				result.add(rs);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Delete a saved route.
	 * 
	 * @param position
	 *            Position in the list.
	 */
	public void deleteRoute(int position) {
		long routeId = getRouteId(position);
		if (routeId == 0) {
			return;
		}

		String[] args = { String.valueOf(routeId) };

		// Stops are deleted before their route so that no stop is left referencing a missing route
		// id.
		mDb.execSQL("DELETE FROM " + DB_TABLE_ROUTE_STOP + " WHERE " + KEY_ROUTE_ID + " = ?", args);
		mDb.execSQL("DELETE FROM " + DB_TABLE_ROUTE + " WHERE " + KEY_ID + " = ?", args);
	}
}

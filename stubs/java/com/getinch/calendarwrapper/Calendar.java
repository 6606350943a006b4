/*
 * Stand-in for the calendarwrapper library's Calendar: only the members this app calls. A row of
 * android.provider.CalendarContract.Calendars, read and created through a ContentResolver.
 */
package com.getinch.calendarwrapper;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;

import java.util.ArrayList;
import java.util.List;

public class Calendar {

	private static final String[] PROJECTION = new String[] {
			Calendars._ID,
			Calendars.NAME,
			Calendars.CALENDAR_DISPLAY_NAME,
			Calendars.ACCOUNT_NAME,
			Calendars.ACCOUNT_TYPE,
			Calendars.OWNER_ACCOUNT,
			Calendars.CALENDAR_TIME_ZONE,
			Calendars.CALENDAR_COLOR,
			Calendars.SYNC_EVENTS,
			Calendars.CALENDAR_ACCESS_LEVEL };

	public Long id;
	public String name;
	public String displayName;
	public String accountName;
	public String accountType;
	public String ownerAccount;
	public String timeZone;
	public int color;
	public int syncEvents;
	public int accessLevel;

	public Calendar() {
	}

	/**
	 * The calendars matching a selection on CalendarContract.Calendars (all of them for a null
	 * selection).
	 */
	public static List<Calendar> getCalendarsForQuery(String selection, String[] selectionArgs,
			String sortOrder, ContentResolver resolver) {
		List<Calendar> calendars = new ArrayList<Calendar>();
		Cursor cursor = resolver.query(Calendars.CONTENT_URI, PROJECTION, selection,
				selectionArgs, sortOrder);
		if (cursor == null) {
			return calendars;
		}
		try {
			while (cursor.moveToNext()) {
				Calendar calendar = new Calendar();
				calendar.id = cursor.getLong(0);
				calendar.name = cursor.getString(1);
				calendar.displayName = cursor.getString(2);
				calendar.accountName = cursor.getString(3);
				calendar.accountType = cursor.getString(4);
				calendar.ownerAccount = cursor.getString(5);
				calendar.timeZone = cursor.getString(6);
				calendar.color = cursor.getInt(7);
				calendar.syncEvents = cursor.getInt(8);
				calendar.accessLevel = cursor.getInt(9);
				calendars.add(calendar);
			}
		} finally {
			cursor.close();
		}
		return calendars;
	}

	/**
	 * Inserts this calendar for the account. Only a sync adapter may create calendars, so the
	 * insert is made as the account's sync adapter. Sets id to the new row's id.
	 */
	public void create(ContentResolver resolver, Account account) {
		Uri uri = Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account.name)
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type)
				.build();
		ContentValues values = new ContentValues();
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
		values.put(Calendars.ACCOUNT_NAME, accountName);
		values.put(Calendars.ACCOUNT_TYPE, accountType);
		values.put(Calendars.OWNER_ACCOUNT, ownerAccount);
		values.put(Calendars.CALENDAR_TIME_ZONE, timeZone);
		values.put(Calendars.CALENDAR_COLOR, color);
		values.put(Calendars.SYNC_EVENTS, syncEvents);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
		values.put(Calendars.VISIBLE, 1);
		Uri created = resolver.insert(uri, values);
		if (created != null) {
			id = ContentUris.parseId(created);
		}
	}
}

/*
 * Stand-in for the calendarwrapper library's Event: only the members this app calls. A row of
 * android.provider.CalendarContract.Events, read and created through a ContentResolver. Dates are
 * epoch milliseconds as text; a field left null is not written.
 */
package com.getinch.calendarwrapper;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;

public class Event {

	private static final String[] PROJECTION = new String[] {
			Events._ID,
			Events.CALENDAR_ID,
			Events.TITLE,
			Events.DESCRIPTION,
			Events.EVENT_LOCATION,
			Events.EVENT_TIMEZONE,
			Events.DTSTART,
			Events.DTEND,
			Events.EVENT_COLOR,
			Events.HAS_ATTENDEE_DATA,
			Events.SELF_ATTENDEE_STATUS };

	public Long id;
	public Long calendarId;
	public String title;
	public String description;
	public String location;
	public String timezone;
	public String startDate;
	public String endDate;
	public Integer color;
	public Integer hasAttendeeData;
	public Integer selfAttendeeStatus;

	public Event() {
	}

	/**
	 * The events matching a selection on CalendarContract.Events.
	 */
	public static List<Event> getEventsForQuery(String selection, String[] selectionArgs,
			String sortOrder, ContentResolver resolver) {
		List<Event> events = new ArrayList<Event>();
		Cursor cursor = resolver.query(Events.CONTENT_URI, PROJECTION, selection, selectionArgs,
				sortOrder);
		if (cursor == null) {
			return events;
		}
		try {
			while (cursor.moveToNext()) {
				Event event = new Event();
				event.id = cursor.getLong(0);
				event.calendarId = cursor.isNull(1) ? null : cursor.getLong(1);
				event.title = cursor.getString(2);
				event.description = cursor.getString(3);
				event.location = cursor.getString(4);
				event.timezone = cursor.getString(5);
				event.startDate = cursor.isNull(6) ? null : String.valueOf(cursor.getLong(6));
				event.endDate = cursor.isNull(7) ? null : String.valueOf(cursor.getLong(7));
				event.color = cursor.isNull(8) ? null : cursor.getInt(8);
				event.hasAttendeeData = cursor.isNull(9) ? null : cursor.getInt(9);
				event.selfAttendeeStatus = cursor.isNull(10) ? null : cursor.getInt(10);
				events.add(event);
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/**
	 * Inserts this event as the account's sync adapter and returns the new row's id (also set as
	 * id), or -1 if the provider refused it.
	 */
	public long create(ContentResolver resolver, Account account) {
		Uri uri = Events.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Events.ACCOUNT_NAME, account.name)
				.appendQueryParameter(Events.ACCOUNT_TYPE, account.type)
				.build();
		Uri created = resolver.insert(uri, mapToContentValues());
		if (created == null) {
			return -1L;
		}
		id = ContentUris.parseId(created);
		return id;
	}

	/**
	 * The event's columns for an insert or update; null fields (and the id) are left out, so an
	 * update keeps what the provider holds for them.
	 */
	public ContentValues mapToContentValues() {
		ContentValues values = new ContentValues();
		if (calendarId != null) {
			values.put(Events.CALENDAR_ID, calendarId);
		}
		if (title != null) {
			values.put(Events.TITLE, title);
		}
		if (description != null) {
			values.put(Events.DESCRIPTION, description);
		}
		if (location != null) {
			values.put(Events.EVENT_LOCATION, location);
		}
		if (timezone != null) {
			values.put(Events.EVENT_TIMEZONE, timezone);
		}
		if (startDate != null) {
			values.put(Events.DTSTART, Long.valueOf(startDate));
		}
		if (endDate != null) {
			values.put(Events.DTEND, Long.valueOf(endDate));
		}
		if (color != null) {
			values.put(Events.EVENT_COLOR, color);
		}
		if (hasAttendeeData != null) {
			values.put(Events.HAS_ATTENDEE_DATA, hasAttendeeData);
		}
		if (selfAttendeeStatus != null) {
			values.put(Events.SELF_ATTENDEE_STATUS, selfAttendeeStatus);
		}
		return values;
	}
}

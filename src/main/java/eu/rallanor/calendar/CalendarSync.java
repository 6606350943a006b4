/*
 * Keeps a dedicated native calendar in step with the logged-in user's tasks, in both directions,
 * through the Android calendar provider. A full sync finds or creates that calendar, writes one
 * event per eligible task, sweeps away calendar events no task claims, and then applies the queued
 * updates and deletes in one batch. syncTask pushes a single task, syncNativeCalendar copies
 * edited events back into tasks, and delete removes given events. The sync, syncTask,
 * syncNativeCalendar and delete paths are skipped when the calendar-sync preference is off, and
 * their provider work runs while holding one shared lock, so these passes never interleave.
 */
package eu.rallanor.calendar;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.getinch.calendarwrapper.Calendar;
import com.getinch.calendarwrapper.Event;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostConstants;
import eu.rallanor.MapPostPref_;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.dao.User;
import eu.rallanor.data.UserTimeZone;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.UserManager;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.CloseableIterator;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

/**
 * Single shared bean whose API target matches the calendar provider's availability.
 */
@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
@EBean (scope = EBean.Scope.Singleton)
public class CalendarSync {

	private static final String TAG = "CalendarSyncer";

	/** Used to synchronise access to the native calendar */
	private final Object mSync = new Object();

	private final ContentResolver mContentResolver;

	// Calendars are found by this name alone, so changing it leaves the existing calendar unfound
	// and a new one is created on the next full sync.
	private static final String MAPPOST_CALENDAR_NAME = "Mappost";

	private static final String MAPPOST_CALENDAR_DISPLAY_NAME = "Mappost Tasks";

	private static final int MAPPOST_CALENDAR_COLOR = MapPostConstants.Colors.Primary.FIRST;

	@Pref
	MapPostPref_ mPrefs;

	@Bean
	UserManager mUserManager;

	@Bean
	TaskDataSource mDataSource;
	
	@Bean
	UserTimeZone mUserTimeZone;
	
	@Bean
	StatusGroupManager mStatusGroupManager;

	@Bean
	AccountManager mAccountManager;
	
	public CalendarSync(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * If Calendar sync enabled and logged in, re-synchronise the Calendar.
	 */
	@Background
	public void sync() {
		// Both must exist: the account owns the calendar and the user selects the tasks, so
		// missing either makes the call a no-op.
		final Account account = getAccount();
		final User user = mUserManager.getLoggedInUser();
		if ((account == null) || user == null) {
			return;
		}
		sync(account, user);
	}

	/**
	 * Synchronises the user's tasks into the Mappost calendar, creating the
	 * calendar if it does not exist yet.
	 * 
	 * @param account 
	 * @param user 
	 */
	public void sync(Account account, User user) {
		if (!mPrefs.sync_calendar().get()) {
			return;
		}
		// Holding the lock makes lookup and creation one step relative to other passes, so two
		// passes cannot both create the calendar.
		synchronized (mSync) {
			try {
				Calendar mappostCalendar = getMappostCalendar();
				if (mappostCalendar == null) {
					mappostCalendar = createCalendar(account);
				}
	
				syncEvents(mappostCalendar, account, user);
			} catch (SecurityException e) {
				/*
				 * we probably miss some permission; it's better to ignore this
				 * situation than finish the app.
				 */
			}
		}
	}

	/**
	 * Synchronise all Mappost events with the local database. It is assumed
	 * that the local database information for this account is correct.
	 * 
	 * @param calendar
	 */
	private void syncEvents(Calendar calendar, Account account, User user) {
		if (!mPrefs.sync_calendar().get()) {
			return;
		}
		// Collects update and delete operations, which are applied together after the stale-event
		// sweep.
		final ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
		// The returned ids cover every event that must survive the sweep below: events kept for
		// eligible tasks, events created during this pass (inserts are written immediately), and
		// events of ineligible tasks already queued for a batch delete.
		final List<Long> eventIds = createOrUpdateEvents(calendar, account, user, ops);

		// Delete events of this calendar that no longer belong to a synced task
		final String section = "_id not in (" +
				Joiner.on(",").join(eventIds) +
				") and calendar_id=? and deleted != 1";
		// The sync-adapter URI makes the provider remove rows outright instead of only flagging
		// them, and rows already flagged are excluded; for example, with ids 5 and 9 kept, every
		// other undeleted event of this calendar is removed.
		int deleted = mContentResolver.delete(asSyncAdapter(Events.CONTENT_URI,
				account.name, account.type), section,
				new String[] { String.valueOf(calendar.id) });
		Log.v(TAG, "Deleted: " + deleted);
		
		mDataSource.resetEventIds(eventIds);

		// The batch is skipped when nothing is queued; on failure it is only logged, and the sweep
		// and inserts already done stay in place.
		if (!ops.isEmpty()) {
			try {
				mContentResolver.applyBatch(CalendarContract.AUTHORITY, ops);
			} catch (RemoteException e) {
				Log.e(TAG, "Error",e);
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error",e);
			}
		}
	}

	/**
	 * Inserts or updates all Mappost events.
	 * 
	 * @param calendar
	 * @param account that has Mappost events to be synced
	 * @param user
	 * @param ops
	 * @return eventIds
	 */
	private List<Long> createOrUpdateEvents(Calendar calendar, Account account, User user, ArrayList<ContentProviderOperation> ops) {
		final List<Long> eventIds = Lists.newArrayList();
		
		// The iterator holds an open resource and is closed in the finally block even if handling
		// a task throws.
		final CloseableIterator<Task> ita = mDataSource.taskIterator(user);
		try {
			while (ita.hasNext()) {
				Task task = ita.next();
				// A task is ineligible when finished, when it has subtasks, when it has no
				// assignee, or when it is assigned to someone other than the logged-in user; the
				// user id is narrowed to int before comparing.
				if (mStatusGroupManager.isFinished(task) || 
						(mDataSource.getChildrenCount(task.localId) != 0L) || 
					(null == task.getUserId()) || 
					(Long.valueOf(user.getUserId()).intValue() != task.getUserId().intValue())) 
				{
					// -1 means the task has no event, so only linked tasks need cleanup.
					if (task.eventId != -1L) {
						// Listed so the sweep skips it and the queued delete removes it instead.
						eventIds.add(task.eventId);
						ops.add(ContentProviderOperation.newDelete(
								ContentUris.withAppendedId(
										asSyncAdapter(Events.CONTENT_URI, account.name, account.type), 
										task.eventId)
							).build());
						// The link is cleared and saved at once, so later passes treat the task as
						// unlinked even before the batch runs.
						task.eventId = -1L;
						try {
							mDataSource.save(false, task);
						} catch (JsonProcessingException e) {
							Log.e(TAG, "Error",e);
						}
					}
					continue;
				}
				// Tasks lacking either date get no event, and their id is not listed, so the sweep
				// removes any event still linked to them.
				if (Strings.isNullOrEmpty(task.getFromDate())
							|| Strings.isNullOrEmpty(task.getToDate())) {
						continue;
				}
				// true selects the sync-adapter URI for the queued update; an insert happens
				// inside the call and yields null.
				ContentProviderOperation op = syncEvent(task, calendar, account, true);
				if (null != op) {
					ops.add(op);
				}
				// Added after syncEvent, so a freshly inserted event is listed under its new id.
				eventIds.add(task.eventId);
			}
		} finally {
			ita.close();
		}
		return eventIds;
	}

	// Pushes one task's change immediately, outside any batch, through the plain events URI.
	public void syncTask(Task task) {
		if (!mPrefs.sync_calendar().get()) {
			return;
		}
		synchronized (mSync) {
			// The calendar may be null here if it was never created; the task then waits for a
			// full sync.
			Calendar mappostCalendar = getMappostCalendar();
			Account account = getAccount();
			if (account == null || mappostCalendar == null) {
				return;
			}
			// A null result means nothing changed, a date failed to parse, or the event was
			// inserted directly.
			ContentProviderOperation op = syncEvent(task, mappostCalendar, account, false);
			if (null != op) {
				try {
					mContentResolver.applyBatch(CalendarContract.AUTHORITY, Lists.newArrayList(op));
				} catch (RemoteException e) {
					Log.e(TAG, "Error",e);
				} catch (OperationApplicationException e) {
					Log.e(TAG, "Error",e);
				}
			}
		}
	}
	
	/**
	 * Inserts or updates Mappost event.
	 * 
	 * @param task
	 * @param calendar
	 * @param account
	 * @param isSyncAdapter 
	 * @return the update operation, or null if nothing has to be applied
	 */
	private ContentProviderOperation syncEvent(Task task, Calendar calendar, Account account, boolean isSyncAdapter) {
		Event eventToUpdate = null;
		boolean shouldInsert = false;
		// A stored id whose event is gone from the provider falls through to an insert, giving the
		// task a new event.
		if (task.eventId != -1L) {
			List<Event> eventsForQuery = Event.getEventsForQuery("_id=?", new String[] { String.valueOf(task.eventId) }, null, mContentResolver);
			if (!eventsForQuery.isEmpty()) {
				eventToUpdate = eventsForQuery.get(0);
			}
		} 
		if (eventToUpdate == null) {
			// Insert event
			shouldInsert = true;
			eventToUpdate = new Event();

			eventToUpdate.calendarId = calendar.id;
			// New events carry the user's chosen time zone, the same one used to convert the dates
			// below.
			eventToUpdate.timezone =  mUserTimeZone.getTimeZoneObject().getID();
		}
		// Don't update an identical event
		if (!areEquals(task, eventToUpdate)) {
			// update event
			eventToUpdate.title = task.getName();
			eventToUpdate.description = task.getDescription();
			// The status group's color string is prefixed with '#', so a value such as 3366CC is
			// parsed as #3366CC.
			eventToUpdate.color = Color.parseColor("#" + mStatusGroupManager.getBackgroundColor(task));
			if(DateTime.isParseable(task.getFromDate())) {
				DateTime fromDate = new DateTime(task.getFromDate());
				// Task dates are wall-clock strings; reading them in the user's time zone gives
				// the epoch milliseconds the provider stores as text.
				eventToUpdate.startDate = Long.toString(fromDate.getMilliseconds(mUserTimeZone.getTimeZoneObject()));
			} else {
				// An unparseable start or end abandons the event entirely: nothing is inserted and
				// an existing event is left as it is.
				return null;
			}
			if (DateTime.isParseable(task.getToDate())) {
				DateTime toDate = new DateTime(task.getToDate());
				eventToUpdate.endDate = Long.toString(toDate.getMilliseconds(mUserTimeZone.getTimeZoneObject()));
			} else {
				return null;
			}
			eventToUpdate.hasAttendeeData = 0;
			// Only the first target supplies the location; with no targets the location is
			// cleared.
			eventToUpdate.location = task.getTarget().isEmpty() ? null : task.getTarget().get(0).name;
			
			if(shouldInsert) {
				// Inserts are written straight away rather than queued, because the new id must be
				// saved on the task before it is listed for the sweep.
				task.eventId = eventToUpdate.create(mContentResolver, account);
				try {
					mDataSource.save(false, task);
				} catch (JsonProcessingException e) {
					Log.e(TAG, "Error",e);
				}
			}else {
				eventToUpdate.selfAttendeeStatus = null;
				if (isSyncAdapter) {
					return ContentProviderOperation.newUpdate(
						ContentUris.withAppendedId(
							asSyncAdapter(Events.CONTENT_URI, account.name, account.type), 
							eventToUpdate.id.intValue()))
								.withValues(eventToUpdate.mapToContentValues())
									.build();
				} else {
					return ContentProviderOperation.newUpdate(
							ContentUris.withAppendedId(
								Events.CONTENT_URI, 
								eventToUpdate.id.intValue()))
									.withValues(eventToUpdate.mapToContentValues())
										.build();
				}
			}
		}
		return null;
	
	}

	// The calendar belongs to the app account with owner access and event syncing on; its time
	// zone is the device default, while events carry the user's time zone.
	private Calendar createCalendar(Account account) {
		Calendar calendarToCreate = new Calendar();
		calendarToCreate.color = MAPPOST_CALENDAR_COLOR;
		calendarToCreate.name = MAPPOST_CALENDAR_NAME;
		calendarToCreate.displayName = MAPPOST_CALENDAR_DISPLAY_NAME;
		
		calendarToCreate.accountName = account.name;
		calendarToCreate.accountType = account.type;

		calendarToCreate.timeZone = TimeZone.getDefault().getID();
		calendarToCreate.ownerAccount = account.name;
		calendarToCreate.syncEvents = 1;
		calendarToCreate.accessLevel = CalendarContract.Calendars.CAL_ACCESS_OWNER;
		calendarToCreate.create(mContentResolver, account);

		return calendarToCreate;
	}

	private Calendar getMappostCalendar() {
		Calendar match = null;
		// Scans every calendar on the device, whatever its account, and returns the first one with
		// the fixed name, or null.
		for (Calendar calendar : Calendar.getCalendarsForQuery(null, null, null, mContentResolver)) {
			if (MAPPOST_CALENDAR_NAME.equals(calendar.name)) {
				match = calendar;
				break;
			}
		}
		return match;
	}
	
	// Reverse direction: reads the events linked to the user's tasks and copies any that differ
	// into their tasks, saving all changed tasks in one call.
	public void syncNativeCalendar() {
		if (!mPrefs.sync_calendar().get()) {
			return;
		}
		synchronized (mSync) {
			User user = mUserManager.getLoggedInUser();
			if(null == user || null == getMappostCalendar()) {
				return;
			}
			// update tasks from native events
			List<Long> eventIds = mDataSource.getEventIds(user);
			// Ids are joined into an in-list, so 5 and 9 give _id in (5,9); events already removed
			// from the provider are not returned, and their tasks stay unchanged.
			List<Event> events = Event.getEventsForQuery("_id in (" + 
							Joiner.on(",").join(eventIds) + ")", null, null, mContentResolver);
			List<Task> tasksToSave = Lists.newArrayList();
			for (Event event : events) {
				try {
					// An IOException for one event is logged and the loop goes on with the rest.
					Task task = mDataSource.getByEventId(event.id);
					if (!areEquals(task, event)) {
						copyFromEvent(task, event);
						
						tasksToSave.add(task);
					}
				} catch (IOException e) {
					Log.e(TAG, "Error",e);
				}
			}
			try {
				mDataSource.save(tasksToSave.toArray(new Task[]{}));
			} catch (Exception e) {
				Log.e(TAG, "Error",e);
			}
		}
	}

	/**
	 * Returns true if the Mappost event has the same details as the native
	 * calendar event.
	 * 
	 * @return true if the Mappost event has the same details as the native
	 *         calendar event.
	 */
	private boolean areEquals(Task t, Event ce) {
		// Compares title, description, start, end, color and location; null text counts as empty,
		// and each date is compared only when the task's value parses.
		Preconditions.checkNotNull(t);
		Preconditions.checkNotNull(ce);
		boolean areEquals;
		areEquals = Strings.nullToEmpty(t.getName()).equals(Strings.nullToEmpty(ce.title));
		areEquals &= Strings.nullToEmpty(t.getDescription()).equals(Strings.nullToEmpty(ce.description));
		if (DateTime.isParseable(t.getFromDate())) {
			DateTime fromDate = new DateTime(t.getFromDate());
			// A missing event start is read as instant 0, so a parseable task start matches only
			// if it is that instant.
			DateTime _startDate = DateTime.forInstant(Long.valueOf((ce.startDate == null ? "0" : ce.startDate)), mUserTimeZone.getTimeZoneObject());
			areEquals &= fromDate.numSecondsFrom(_startDate) == 0;
		} 
		if (DateTime.isParseable(t.getToDate())) {
			DateTime toDate = new DateTime(t.getToDate());
			DateTime _endDate = DateTime.forInstant(Long.valueOf((ce.endDate == null ? "0" : ce.endDate)), mUserTimeZone.getTimeZoneObject());
			areEquals &= toDate.numSecondsFrom(_endDate) == 0;
		}
		// A missing event color always counts as a difference, so such an event gets rewritten.
		areEquals &= ((ce.color != null) && 
				(Color.parseColor("#" + mStatusGroupManager.getBackgroundColor(t)) == ce.color));

		// With no targets the location is not compared at all.
		areEquals &= (t.getTarget().isEmpty() ? true : Strings.nullToEmpty(t.getTarget().get(0).name).equals(Strings.nullToEmpty(ce.location)));

		return areEquals;
	}

	/**
	 * Copy event details from native calendar event.
	 * 
	 * @param task
	 * @param event
	 */
	private void copyFromEvent(Task task, Event event) {
		Preconditions.checkNotNull(task);
		Preconditions.checkNotNull(event);
		task.setName(event.title);
		task.setDescription(event.description);
		// Converts back to a wall-clock string in the user's time zone, the inverse of syncEvent's
		// conversion, so the next comparison sees equal values.
		task.setFromDate(
			DateTime.forInstant(
				Long.valueOf(event.startDate), mUserTimeZone.getTimeZoneObject())
					.format("YYYY-MM-DD hh:mm:ss"));
		// A null end keeps the task's existing end date.
		if (event.endDate != null) {
			task.setToDate(
				DateTime.forInstant(
					Long.valueOf((event.endDate)), mUserTimeZone.getTimeZoneObject())
						.format("YYYY-MM-DD hh:mm:ss"));
		}
	}

	// Marks the request as coming from a sync adapter for the given account, which the calendar
	// provider requires for sync-adapter writes and which makes deletes remove rows rather than
	// flag them.
	public static Uri asSyncAdapter(Uri uri, String account, String accountType) {
		return uri.buildUpon()
		        .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,"true")
		        .appendQueryParameter(Events.ACCOUNT_NAME, account)
		        .appendQueryParameter(Events.ACCOUNT_TYPE, accountType).build();
	}

	// Removes the listed events directly through the sync-adapter URI; tasks linked to them are
	// not updated here.
	public void delete(List<Long> eventIds) {
		if (!mPrefs.sync_calendar().get()) {
			return;
		}
		
		synchronized (mSync) {
			
			Account account = getAccount();
			if(null == account) {
				return;
			}
			mContentResolver.delete(asSyncAdapter(Events.CONTENT_URI, account.name, account.type), 
					"_id in (" +
					Joiner.on(",").join(eventIds) + ")", null);
		}
	}


	private Account getAccount() {
		// Only the first account of the app's account type is used, and null is returned when none
		// is registered.
		final List<Account> accountsList = mAccountManager.getAccounts("eu.rallanor.account");
		if (!accountsList.isEmpty()) {
			return accountsList.get(0);
		}
		return null;
	}
}

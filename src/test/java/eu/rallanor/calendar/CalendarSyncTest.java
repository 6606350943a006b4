package eu.rallanor.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.rallanor.AppTestSupport;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.statusgroup.sync.StatusGroupSyncAdapter;
import eu.rallanor.task.sync.TaskSyncAdapter;
import eu.rallanor.user.settings.sync.UserSettingsSyncAdapter;

/**
 * Calendar sync: the tasks a task sync downloads are written as events of the app's calendar, and
 * an event edited in the calendar is read back into its task when the provider announces the change.
 */
public class CalendarSyncTest extends AppTestSupport {

    /** A small calendar provider: the Calendars and Events tables CalendarContract names. */
    public static class CalendarProvider extends ContentProvider {
        SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table calendars (_id integer primary key, name text, calendar_displayName text,"
                    + " account_name text, account_type text, ownerAccount text, calendar_timezone text,"
                    + " calendar_color integer, sync_events integer, calendar_access_level integer, visible integer)");
            mDb.execSQL("create table events (_id integer primary key, calendar_id integer, title text, description text,"
                    + " eventLocation text, eventTimezone text, dtstart integer, dtend integer, eventColor integer,"
                    + " hasAttendeeData integer, selfAttendeeStatus integer, deleted integer default 0)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(0);
        }

        private static String where(Uri uri, String selection) {
            if (uri.getPathSegments().size() < 2) {
                return selection;
            }
            String id = "_id=" + ContentUris.parseId(uri);
            return selection == null ? id : "(" + selection + ") and " + id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return mDb.query(table(uri), projection, where(uri, selection), args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), mDb.insert(table(uri), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return mDb.update(table(uri), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete(table(uri), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Test
    public void tasksBecomeEventsAndEventEditsComeBack() throws Exception {
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // the user's choice on the settings screen
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_calendar", true).commit();
        assertNotNull(login(USER, PASSWORD));
        AccountManager_.getInstance_(app).addAccount();
        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        new UserSettingsSyncAdapter(app, true).onPerformSync(account, new Bundle(), "eu.rallanor.settings", null, new SyncResult());
        new StatusGroupSyncAdapter(app, true).onPerformSync(account, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        Bundle extras = new Bundle();
        extras.putBoolean(TaskSyncAdapter.SYNC_FORCE, true);
        extras.putString(TaskSyncAdapter.SYNC_TASK_LIST, "-1");
        new TaskSyncAdapter(app, true).onPerformSync(account, extras, "eu.rallanor.task", null, new SyncResult());

        Cursor events = calendar.mDb.rawQuery("select e._id, e.title from events e join calendars c on c._id = e.calendar_id"
                + " where c.name = 'Mappost' and c.account_type = ? order by e.dtstart, e.title", new String[]{account.type});
        assertEquals(3, events.getCount());
        events.moveToFirst();
        long eventId = events.getLong(0);
        String title = events.getString(1);
        events.close();
        assertEquals(title, TaskDataSource_.getInstance_(app).getByEventId(eventId).getName());

        // the user renames the event in the calendar app
        ContentValues edit = new ContentValues();
        edit.put(CalendarContract.Events.TITLE, "Renamed in the calendar");
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), edit, null, null);
        // the platform provider announces the change to the app's manifest receiver
        new CalendarEventChangeReceiver_().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));

        assertEquals("Renamed in the calendar", TaskDataSource_.getInstance_(app).getByEventId(eventId).getName());
    }

    @Test
    public void eventWithoutEndTimeDoesNotStopEditsComingBack() throws Exception {
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_calendar", true).commit();
        assertNotNull(login(USER, PASSWORD));
        AccountManager_.getInstance_(app).addAccount();
        Account account = AccountManager_.getInstance_(app).getAccounts().get(0);
        new UserSettingsSyncAdapter(app, true).onPerformSync(account, new Bundle(), "eu.rallanor.settings", null, new SyncResult());
        new StatusGroupSyncAdapter(app, true).onPerformSync(account, new Bundle(), "eu.rallanor.statusGroup", null, new SyncResult());
        Bundle extras = new Bundle();
        extras.putBoolean(TaskSyncAdapter.SYNC_FORCE, true);
        extras.putString(TaskSyncAdapter.SYNC_TASK_LIST, "-1");
        new TaskSyncAdapter(app, true).onPerformSync(account, extras, "eu.rallanor.task", null, new SyncResult());

        Cursor events = calendar.mDb.rawQuery("select e._id from events e join calendars c on c._id = e.calendar_id"
                + " where c.name = 'Mappost' and c.account_type = ? order by e.dtstart, e.title", new String[]{account.type});
        assertEquals(3, events.getCount());
        events.moveToFirst();
        long renamedId = events.getLong(0);
        events.moveToNext();
        long openEndedId = events.getLong(0);
        events.close();

        // the user renames one event, and gives another one no end time (as a repeating event has)
        ContentValues edit = new ContentValues();
        edit.put(CalendarContract.Events.TITLE, "Renamed in the calendar");
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, renamedId), edit, null, null);
        ContentValues openEnded = new ContentValues();
        openEnded.put(CalendarContract.Events.TITLE, "Open-ended in the calendar");
        openEnded.putNull(CalendarContract.Events.DTEND);
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, openEndedId), openEnded, null, null);
        new CalendarEventChangeReceiver_().onReceive(app, new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));

        assertEquals("Renamed in the calendar", TaskDataSource_.getInstance_(app).getByEventId(renamedId).getName());
        assertEquals("Open-ended in the calendar", TaskDataSource_.getInstance_(app).getByEventId(openEndedId).getName());
    }
}

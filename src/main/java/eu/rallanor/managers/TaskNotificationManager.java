/*
 * Keeps a per-user history of task notifications. save serializes a batch of tasks to JSON along
 * with its action and time, inserts it through the DAO, prunes that user's entries older than
 * three days and notifies content observers. getCursor reads the same rows back through the
 * content provider, newest first, and the static converters turn one cursor row into tasks, a date
 * or the action. Nothing is saved or read without a logged-in user.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBNotification;
import eu.rallanor.dao.DBNotificationContentProvider;
import eu.rallanor.dao.DBNotificationDao;
import eu.rallanor.dao.User;
import eu.rallanor.json.Json;
import eu.rallanor.task.data.Task;

import hirondelle.date4j.DateTime;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class TaskNotificationManager {
    private static final String TAG = "TaskNotificationManager";

    /**
     * Column order matters: the converters below read the JSON at index 1, the date at 2 and the
     * action at 3.
     */
    private static final String COLUMNS[] = { DBNotificationDao.Properties.Id.columnName,
        DBNotificationDao.Properties.JsonObject.columnName,
        DBNotificationDao.Properties.Date.columnName,
        DBNotificationDao.Properties.Action.columnName };

    /**
     * Parses the row's JSON back into a task list; a parse failure is logged and gives null, so
     * callers must handle null.
     */
    public static final Function<Cursor, List<Task>> TASK_CONVERTER = new Function<Cursor, List<Task>>() {
        @Override
        public List<Task> apply(final Cursor input) {
            try {
                String json = input.getString(1);
                return Json.reader(new TypeReference<List<Task>>() {}).readValue(json);
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
            return null;
        }
    };

    /**
     * Reads the stored date as epoch milliseconds and places it in the device's default time zone.
     */
    public static final Function<Cursor, DateTime> DATE = new Function<Cursor, DateTime>() {
        @Override
        public DateTime apply(final Cursor input) {
            return DateTime.forInstant(input.getLong(2), TimeZone.getDefault());
        }
    };

    public static final Function<Cursor, String> ACTION = new Function<Cursor, String>() {
        @Override
        public String apply(final Cursor input) {
            return input.getString(3);
        }
    };

    @App
    MapPostApplication mApp;
    DBNotificationDao mDao;
    @Bean
    UserManager mUserManager;
    @RootContext
    Context mContext;

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an int.
     */
    private static final int KEEP_HISTORY = 3 * 24 * 60 * 60 * 1000; // 3 days

    /**
     * mDao is not injected; it is taken from the application's DAO session once injection is done,
     * so it is null before this runs.
     */
    @AfterInject
    void init() {
        mDao = mApp.getDaoSession().getDBNotificationDao();
    }

    /**
     * Returns null when no user is logged in; otherwise returns only that user's rows, sorted by
     * date descending.
     */
    public Cursor getCursor() {
        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            return mContext.getContentResolver().query(DBNotificationContentProvider.CONTENT_URI, COLUMNS,
        DBNotificationDao.Properties.UserId.columnName + "=?",
        new String[] { String.valueOf(user.getUserId()) }, DBNotificationDao.Properties.Date.columnName + " DESC");
        }
        return null;
    }

    /**
     * The tasks are copied into a list before serializing, so any Iterable works. A serialization
     * failure is logged and nothing is stored.
     */
    public void save(final String action, final Iterable<Task> tasks) {
        User user = mUserManager.getLoggedInUser();
        if (user != null) {
            try {
                DBNotification notification = new DBNotification();
                notification.setUserId(user.getUserId());
                notification.setJsonObject(Json.writer().writeValueAsString(Lists.newArrayList(tasks)));
                notification.setDate(new Date());
                notification.setAction(action);
                mDao.insert(notification);
                // Prunes against the current time after each insert; the new row is dated now, so
                // it is never past the cutoff.
                delete(user, System.currentTimeMillis() - KEEP_HISTORY);
                // Tells observers of the provider URI that the data has changed.
                mContext.getContentResolver().notifyChange(
                    DBNotificationContentProvider.CONTENT_URI, null);
            } catch (JsonProcessingException e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Removes the user's rows dated before cutOffTime in milliseconds; it runs off the calling
     * thread.
     */
    @Background
    void delete(final User user, final long cutOffTime) {
        if (user != null) {
            mContext.getContentResolver().delete(
                DBNotificationContentProvider.CONTENT_URI,
                DBNotificationDao.Properties.UserId.columnName + "=? and " + DBNotificationDao.Properties.Date.columnName + "<?",
                new String[] { String.valueOf(user.getUserId()), String.valueOf(cutOffTime) });
        }
    }
}

/*
 * Reads the logged-in user's object groups from the group content provider, where each row holds
 * one group as JSON that the shared reader turns into an ObjectGroup. One query returns all of the
 * user's groups. A narrower query first filters rows with a SQL LIKE on the JSON text, then checks
 * each parsed group against a predicate. Change listeners are backed by one ContentObserver, which
 * is registered when the first listener arrives and unregistered when the last leaves. Its
 * callbacks run on the main looper. init must run after injection, before any query or listener
 * call.
 */
package eu.rallanor.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.dao.MapObjectGroupContentProvider;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class GroupDataSource {
    private static final String TAG = "GroupDataSource";

    @Bean
    UserManager mUserManager;

    @RootContext
    Context mContext;
    /**
     * Set in init from mContext; it is null until then.
     */
    ContentResolver mContentResolver;
    /**
     * Going from empty to non-empty registers the observer, and going back to empty unregisters
     * it.
     */
    final List<ChangeListener> mListeners = Lists.newArrayList();

    /**
     * Only the JSON column is selected, so cursor index 0 is always the group's JSON.
     */
    private static final String[] COLUMNS = {MapObjectGroupDao.Properties.JsonObject.columnName};

    /**
     * This LIKE pattern, with its quotes, is pasted into the selection rather than bound. It
     * matches the compact text "group_source":"post-service-tasks" with no spaces around the
     * colon.
     */
    private static final String POSTSERVICE_SQL = "'%\"group_source\":\"post-service-tasks\"%'";

    /**
     * Re-checks the parsed group, because the LIKE text match does not test status or auto-check.
     * A group passes only with source "post-service-tasks", status 1 and isAutoCheck() true.
     */
    private static final Predicate<ObjectGroup> STARTED_AUTOCHECKED_GROUP = new Predicate<ObjectGroup>() {
        @Override
        public boolean apply(ObjectGroup objectGroup) {
            return "post-service-tasks".equals(objectGroup.source)
                    && objectGroup.status == 1
                    && objectGroup.isAutoCheck();
        }
    };

    private final ObjectReader mReader = Json.reader(ObjectGroup.class);

    @AfterInject
    void init() {
        mContentResolver = mContext.getContentResolver();
        // The handler is bound to the main looper, so onChange, and therefore every listener's
        // changed(), runs on the main thread.
        mHandler = new Handler(mContext.getMainLooper());
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                notifyChangeListener();
            }
        };
    }

    /**
     * Returns an empty list when no user is logged in. A row that fails to parse throws
     * IOException out of the loop, which discards the whole list, though the finally block still
     * closes the cursor.
     */
    public List<ObjectGroup> getGroups() throws IOException {
        List<ObjectGroup> data = Lists.newArrayList();

        final User user = mUserManager.getLoggedInUser();
        if (user != null) {
            Cursor cursor = mContentResolver.query(
                    MapObjectGroupContentProvider.CONTENT_URI,
                    COLUMNS,
                    MapObjectGroupDao.Properties.UserId.columnName + "=?", new String[]{String
                            .valueOf(user.getUserId())}, null);
            try {
                while (cursor.moveToNext()) {
                    data.add(mReader.<ObjectGroup>readValue(cursor.getString(0)));
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    private static final String[] JSON_OBJECT_COLUMN = {MapObjectGroupDao.Properties.JsonObject
            .columnName};

    /**
     * @return the logged-in user's post service groups that are started and auto checked
     */
    public List<ObjectGroup> getStartedAutoCheckedGroups() {
        List<ObjectGroup> data = Lists.newArrayList();
        final User user = mUserManager.getLoggedInUser();
        if (user != null) {
            // Any exception here is logged, and the groups gathered so far are still returned.
            try {
                String userId = String.valueOf(user.getUserId());
                if (!Strings.isNullOrEmpty(userId)) {
                    Cursor cursor = mContentResolver.query(
                            MapObjectGroupContentProvider.CONTENT_URI,
                            JSON_OBJECT_COLUMN,
                            MapObjectGroupDao.Properties.UserId.columnName + "=? and " +
                                    MapObjectGroupDao.Properties.JsonObject.columnName + " like " +
                                    POSTSERVICE_SQL,
                            new String[]{userId}, null);
                    try {
                        while (cursor.moveToNext()) {
                            final String json = cursor.getString(0);
                            try {
                                ObjectGroup group = mReader.readValue(json);
                                if (STARTED_AUTOCHECKED_GROUP.apply(group)) {
                                    data.add(group);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "Error reading groups", e);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }
        return data;
    }

    /**
     * Duplicates are not checked. A listener added twice is notified twice and needs two removals.
     */
    public void addChangeListener(ChangeListener listener) {
        if (mListeners.isEmpty()) {
            register();
        }
        mListeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        // List.remove drops only the first matching entry.
        mListeners.remove(listener);

        if (mListeners.isEmpty()) {
            unregister();
        }
    }

    protected void notifyChangeListener() {
        for (final ChangeListener listener : mListeners) {
            if (listener != null) {
                listener.changed();
            }
        }
    }

    private ContentObserver mObserver;

    private Handler mHandler;

    private void register() {
        // Passing true also reports changes to URIs below CONTENT_URI.
        mContentResolver.registerContentObserver(MapObjectGroupContentProvider.CONTENT_URI, true,
                mObserver);
    }

    private void unregister() {
        mContentResolver.unregisterContentObserver(mObserver);
    }

    /**
     * Clearing the listeners means the next addChangeListener registers the observer again.
     */
    public void close() {
        unregister();
        mListeners.clear();
    }

    /**
     * Listener for GroupDataSource changes
     */
    public interface ChangeListener {
        void changed();
    }
}

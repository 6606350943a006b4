/*
 * Mirrors the server's status group map into the local content provider. Runs only while a user is
 * logged in, fetches the map and indexes local rows by status group id. It then builds one batch:
 * updates where the stored JSON text differs, inserts for new ids and deletes for local ids the
 * server no longer sends. Counts go into SyncResult, and the manager's cache is reset after each
 * attempt. requestSync asks for a sync on the first account.
 */
package eu.rallanor.task.statusgroup.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.DBStatusGroup;
import eu.rallanor.dao.DBStatusGroupContentProvider;
import eu.rallanor.dao.DBStatusGroupDao;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.StatusGroupMapJsonResponse;
import eu.rallanor.managers.StatusGroupManager;
import eu.rallanor.managers.StatusGroupManager_;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.task.data.StatusGroup;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sync adapter that loads the status group map from the server and mirrors it
 * into the local status group content provider (insert, update and delete).
 */
public class StatusGroupSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "StatusGroupSyncAdapter";

    private UserManager mUserManager;
    private StatusGroupManager mStatusGroupManager;
    private MapPostDataLoader mLoader;
    private ContentResolver mContentResolver;
    /**
     * Used only to read the current rows; all writes go through the content resolver batch.
     */
    private DBStatusGroupDao mDao;
    private MapPostApplication mApp;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public StatusGroupSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mLoader = MapPostDataLoader_.getInstance_(context);
        mUserManager = UserManager_.getInstance_(context);
        mStatusGroupManager = StatusGroupManager_.getInstance_(context);
        mApp = MapPostApplication_.getInstance();
        mDao = mApp.getDaoSession().getDBStatusGroupDao();
        mContentResolver = context.getContentResolver();
    }

    /**
     * Key for Maps.uniqueIndex; duplicate status group ids make uniqueIndex throw, which the catch
     * below counts as an IO exception.
     */
    private static final Function<DBStatusGroup, Integer> ID_EXTRACTOR = new Function<DBStatusGroup, Integer>() {

        @Override
        public Integer apply(DBStatusGroup input) {
            return input.getStatusGroupId();
        }
    };

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Returns before the try, so neither the stats nor the cache are touched without a
        // logged-in user.
        if (mUserManager.getLoggedInUser() == null) {
            return;
        }
        Log.v(TAG, "Performing Sync StatusGroup");
        try {
            StatusGroupMapJsonResponse response = mLoader.getStatusGroupMap();
            // A null or failed response leaves the table unchanged, but the cache is still reset
            // in finally.
            if (response != null && response.success) {
                List<DBStatusGroup> statusGroupList = mDao.queryBuilder().list();
                Map<Integer, DBStatusGroup> dbStatusGroupMap = Maps.uniqueIndex(statusGroupList, ID_EXTRACTOR);
                // Starts as every local id; each id the server sends is removed, and whatever
                // remains is deleted.
                Set<Integer> idsToRemove = Sets.newHashSet(dbStatusGroupMap.keySet());

                ObjectWriter writer = Json.writer();

                ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                for (StatusGroup statusGroup : response.statusGroupMap.values()) {
                    int id = statusGroup.id;
                    String jsonObject = writer.writeValueAsString(statusGroup);
                    if (dbStatusGroupMap.containsKey(id)) {
                        DBStatusGroup current = dbStatusGroupMap.get(id);
                        // Compares serialized text, so a row is rewritten only when its JSON
                        // string differs; an equal row is kept with no operation.
                        if (!current.getJsonObject().equals(jsonObject)) {
                            batch.add(ContentProviderOperation.newUpdate(DBStatusGroupContentProvider.CONTENT_URI)
                                    .withValue(DBStatusGroupDao.Properties.JsonObject.columnName, jsonObject)
                                    .withSelection(DBStatusGroupDao.Properties.Id.columnName + "=?", new String[]{String.valueOf(current.getId())})
                                    .build());
                            syncResult.stats.numUpdates++;
                        }
                        idsToRemove.remove(id);
                    } else {
                        batch.add(ContentProviderOperation.newInsert(DBStatusGroupContentProvider.CONTENT_URI)
                                .withValue(DBStatusGroupDao.Properties.StatusGroupId.columnName, id)
                                .withValue(DBStatusGroupDao.Properties.JsonObject.columnName, jsonObject).build());
                        syncResult.stats.numInserts++;
                    }
                }
                for (Integer id : idsToRemove) {
                    batch.add(ContentProviderOperation.newDelete(DBStatusGroupContentProvider.CONTENT_URI)
                            .withSelection(DBStatusGroupDao.Properties.StatusGroupId.columnName + "=?", new String[]{String.valueOf(id)})
                            .withExpectedCount(1).build());
                    syncResult.stats.numDeletes++;
                }
                // The authority passed here must match the provider that the URIs point to.
                mContentResolver.applyBatch("eu.rallanor.statusGroup", batch);
            }
        } catch (Exception e) {
            // Every failure, including JSON writing and batch errors, is counted as an IO
            // exception.
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "Error fetching users", e);
        } finally {
            // Clears the manager's cached status groups so later reads see the synced data.
            mStatusGroupManager.resetCache();
        }
    }

    private static void requestSync(Context context, Bundle bundle) {
        AccountManager accountManager = AccountManager_.getInstance_(context);
        // Only the first account is synced; with no accounts nothing is requested.
        if (!accountManager.getAccounts().isEmpty()) {
            ContentResolver.requestSync(accountManager.getAccounts().get(0), "eu.rallanor.statusGroup", bundle);
        }
    }

    public static void requestSync(Context context, boolean force, boolean expedited) {
        Bundle settingsBundle = new Bundle();
        // The bundle is always marked manual and expedited.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(context, settingsBundle);
    }

}

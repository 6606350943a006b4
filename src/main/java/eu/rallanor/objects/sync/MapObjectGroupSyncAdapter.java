/*
 * Keeps a user's map object groups in a local content provider in step with the server.
 * onPerformSync returns early when the user settings turn object sync off. Otherwise it first
 * sends rows flagged NeedUpload through doUpload. Unless the sync is upload-only, it then runs
 * doDownload, which reconciles local rows against the server list in one batch. Failures and
 * server error text go out through sendMessage as a broadcast. The constructor caches the content
 * resolver and loader and manager singletons, and these are shared by every sync pass.
 */
package eu.rallanor.objects.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.MapObjectGroup;
import eu.rallanor.dao.MapObjectGroupContentProvider;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.Settings;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.ObjectGroupsJsonResponse;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.utils.ServiceUtils;
import eu.rallanor.utils.ServiceUtils_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapObjectGroupSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "MapObjectGroupSyncAdapter";

    private UserManager mUserManager;

    MapPostDataLoader mLoader;

    private UserSettingsManager mUserSettingsManager;

    private ServiceUtils mServiceUtils;

    /**
     * The action and the extra key are built from the same string, so both hold an identical
     * value.
     */
    public static final String ACTION_MAP_GROUP_MESSAGE = MapObjectGroupSyncAdapter.class.getName()+"_MAP_GROUP_MESSAGE";

    public static final String KEY_MAP_GROUP_MESSAGE = MapObjectGroupSyncAdapter.class.getName()+"_MAP_GROUP_MESSAGE";

    /**
     * Set up the sync adapter
     */
    public MapObjectGroupSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        mContext = context;
        // Every query and batch in this class goes through this resolver. It does not use the
        // ContentProviderClient that onPerformSync is given.
        mContentResolver = mContext.getContentResolver();
        mLoader = MapPostDataLoader_.getInstance_(context);
        mUserManager = UserManager_.getInstance_(context);
        mServiceUtils = ServiceUtils_.getInstance_(context);
        mUserSettingsManager = UserSettingsManager_.getInstance_(context);
    }

    /*
     * Content provider authority for map object groups
     */
    private static final String AUTHORITY = "eu.rallanor.mapObjectGroup";

    /*
     * Columns read by parseCursor, in index order
     */
    private static final String[] PROJECTION =
            new String[]{
                    MapObjectGroupDao.Properties.Id.columnName,
                    MapObjectGroupDao.Properties.GroupId.columnName,
                    MapObjectGroupDao.Properties.UserId.columnName,
                    MapObjectGroupDao.Properties.JsonObject.columnName,
                    MapObjectGroupDao.Properties.NeedUpload.columnName
            };

    /*
     * Constants for indexing the Cursor
     */
    private static final int COL_ID = 0;

    private static final int COL_GROUP_ID = 1;

    private static final int COL_USER_ID = 2;

    private static final int COL_JSON_OBJECT = 3;

    private static final int COL_NEED_UPLOAD = 4;


    // Define a variable to contain a content resolver instance
    private ContentResolver mContentResolver;
    private Context mContext;

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Settings userSettings = mUserSettingsManager.getCurrentUserSettings();
        // Null settings do not block the sync. Only an explicit syncObjects value of 0 skips it.
        if (userSettings != null && userSettings.userSettings.programSettings.syncObjects == 0) {
            return;
        }

        Log.v(TAG, "Performing Sync MapObjectGroup");
        User user = mUserManager.getLoggedInUser();

        if (user != null) {
            // The user id is narrowed to int, because that is the type used for the UserId column
            // and for the server call.
            int userId = Long.valueOf(user.getUserId()).intValue();
            String clientId = String.valueOf(user.getClientId());

            // Set through the bundle given to requestSync. When true, only local changes are
            // pushed and nothing is fetched.
            boolean uploadOnly = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

            // Upload runs before download. doDownload re-reads the pending rows, so rows whose
            // upload failed stay pending and keep their local JSON.
            List<MapObjectGroup> mapObjectGroups = getByUserAndNeedUpload(userId, true);
            if (!mapObjectGroups.isEmpty()) {
                doUpload(syncResult, userId, clientId, mapObjectGroups);
            }
            if (!uploadOnly) {
                doDownload(syncResult, userId, clientId);
            }
            // Only doDownload increments numInserts and numUpdates. The tracking service therefore
            // starts only when the server added or changed groups.
            if (syncResult.stats.numInserts + syncResult.stats.numUpdates > 0) {
                mServiceUtils.startIfNotRunning(StatusTrackingService_.class);
            }
        }
    }

    void doDownload(SyncResult syncResult, int userId, String clientId) {
        try {
            ObjectGroupsJsonResponse objectGroups = mLoader.getObjectGroups(clientId, String.valueOf(userId));
            if (objectGroups != null && objectGroups.status == 1) {
                List<ObjectGroup> groups = objectGroups.groups;
                // Keyed by server GroupId through MAP_OBJECT_GROUP_ID, not by row Id. Guava's
                // uniqueIndex throws IllegalArgumentException if two of the user's rows share a
                // GroupId.
                Map<Integer, MapObjectGroup> groupIdMap = Maps.uniqueIndex(getByUser(userId), MAP_OBJECT_GROUP_ID);
                // This is a mutable copy. Ids still left after the loop below belong to rows the
                // server no longer returns, and those rows get deleted.
                Set<Integer> oldGroupIds = Sets.newHashSet(groupIdMap.keySet());
                // Groups still flagged for upload after doUpload. Their local JSON is never
                // overwritten by server data in this pass.
                Set<Integer> pendingGroupIds = Sets.newHashSet(Lists.transform(getByUserAndNeedUpload(userId, true), MAP_OBJECT_GROUP_ID));

                ObjectWriter writer = Json.writer();

                ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
                // Example: the local ids are {5,7,9}, 7 is pending, and the server returns 5
                // (changed), 7 (changed) and 11. The result is one update for 5, none for 7, one
                // insert for 11 and one delete for 9.
                for (ObjectGroup group : groups) {
                    Integer groupId = group.id;
                    String jsonGroup = writer.writeValueAsString(group);

                    if (groupIdMap.containsKey(groupId)) {
                        MapObjectGroup mapObjectGroup = groupIdMap.get(groupId);
                        String oldJsonGroup = mapObjectGroup.getJsonObject();
                        // Change is detected by comparing the exact JSON text. Any difference in
                        // the serialized string produces an update.
                        if (!pendingGroupIds.contains(groupId) && !oldJsonGroup.equals(jsonGroup)) {
                            operations.add(ContentProviderOperation.newUpdate(MapObjectGroupContentProvider.CONTENT_URI)
                                    .withValue(MapObjectGroupDao.Properties.JsonObject.columnName, jsonGroup)
                                    .withSelection(MapObjectGroupDao.Properties.Id.columnName + "=?", new String[]{String.valueOf(mapObjectGroup.getId())})
                                    .build());
                            syncResult.stats.numUpdates++;
                        }
                        // Removed even when the update is skipped, so a pending group the server
                        // still has is never deleted.
                        oldGroupIds.remove(groupId);
                    } else {
                        // Rows inserted from server data start with NeedUpload false, since they
                        // match the server already.
                        operations.add(ContentProviderOperation.newInsert(MapObjectGroupContentProvider.CONTENT_URI)
                                .withValue(MapObjectGroupDao.Properties.UserId.columnName, userId)
                                .withValue(MapObjectGroupDao.Properties.GroupId.columnName, groupId)
                                .withValue(MapObjectGroupDao.Properties.JsonObject.columnName, jsonGroup)
                                .withValue(MapObjectGroupDao.Properties.NeedUpload.columnName, false)
                                .build());
                        syncResult.stats.numInserts++;
                    }
                }

                for (Integer groupId : oldGroupIds) {
                    // With an expected count of 1, applyBatch throws OperationApplicationException
                    // when the delete matches a different number of rows. That exception is
                    // handled by the catch below.
                    operations.add(ContentProviderOperation.newDelete(MapObjectGroupContentProvider.CONTENT_URI)
                            .withExpectedCount(1)
                            .withSelection(MapObjectGroupDao.Properties.GroupId.columnName + "=? and " + MapObjectGroupDao.Properties.UserId.columnName + "=?", new String[]{String.valueOf(groupId), String.valueOf(userId)})
                            .build());
                    syncResult.stats.numDeletes++;
                }

                // All updates, inserts and deletes go to the provider together in a single
                // applyBatch call.
                mContentResolver.applyBatch(AUTHORITY, operations);
            } else if (objectGroups != null) {
                // This server error text clears this user's group rows before the message is
                // broadcast.
                if (objectGroups.text.contains("Object does not have")) {
                    mContentResolver.delete(MapObjectGroupContentProvider.CONTENT_URI,
                            MapObjectGroupDao.Properties.UserId.columnName + " = ?", new String[]{String.valueOf(userId)});
                }
                // Any non-null response whose status is not 1 broadcasts its text. A null response
                // does nothing and leaves the stats unchanged.
                sendMessage(objectGroups.text);
            }

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            // Network or parse failures count as IO errors, while provider failures below set
            // databaseError. Every case also broadcasts the exception message.
            syncResult.stats.numIoExceptions++;
            sendMessage(e.getMessage());
        } catch (RemoteException e) {
            Log.e(TAG, "Error", e);
            syncResult.databaseError = true;
            sendMessage(e.getMessage());
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error", e);
            syncResult.databaseError = true;
            sendMessage(e.getMessage());
        }
    }

    /**
     * Broadcasts on the context with ACTION_MAP_GROUP_MESSAGE, and the text goes in the
     * KEY_MAP_GROUP_MESSAGE extra.
     */
    void sendMessage(String message) {
        Intent intent = new Intent(ACTION_MAP_GROUP_MESSAGE);
        intent.putExtra(KEY_MAP_GROUP_MESSAGE, message);
        mContext.sendBroadcast(intent);
    }

    /**
     * Each row's stored JSON is parsed back into an ObjectGroup and queued with an update that
     * clears its NeedUpload flag. All parsed groups are then sent in one updateGroups call. Flags
     * are cleared only after the server answers with status 1.
     */
    void doUpload(SyncResult syncResult, int userId, String clientId, List<MapObjectGroup> mapObjectGroups) {
        List<ObjectGroup> groups = Lists.newArrayList();
        ObjectReader reader = Json.reader(ObjectGroup.class);

        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        for (MapObjectGroup mapObjectGroup : mapObjectGroups) {
            try {
                ObjectGroup group = reader.readValue(mapObjectGroup.getJsonObject());
                groups.add(group);
                operations.add(ContentProviderOperation.newUpdate(MapObjectGroupContentProvider.CONTENT_URI)
                        .withValue(MapObjectGroupDao.Properties.NeedUpload.columnName, false)
                        .withSelection(MapObjectGroupDao.Properties.Id.columnName + " = ?", new String[]{String.valueOf(mapObjectGroup.getId())})
                        .build());

            } catch (IOException e) {
                Log.e(TAG, "Error", e);
                syncResult.stats.numIoExceptions++;
            }
        }
        try {

            JsonResponse response = mLoader.updateGroups(groups, clientId, String.valueOf(userId));
            // On a failed or null response the batch is not applied. Every row keeps NeedUpload
            // set and is picked up again by getByUserAndNeedUpload next time.
            if (response != null && response.status == 1) {
                try {
                    mContentResolver.applyBatch(AUTHORITY, operations);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Error", e);
                    syncResult.databaseError = true;
                }
            } else {
                Log.e(TAG, "No response from server." + ((response == null ? "" : response.text)));
                syncResult.stats.numIoExceptions++;
            }

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            syncResult.stats.numIoExceptions++;
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Returns all of this user's rows whatever their upload flag. A null cursor gives an empty
     * list, and the cursor is closed in every case.
     */
    private List<MapObjectGroup> getByUser(int userId) {
        Cursor cursor = mContentResolver.query(MapObjectGroupContentProvider.CONTENT_URI, PROJECTION,
                MapObjectGroupDao.Properties.UserId.columnName + " = ?",
                new String[]{String.valueOf(userId)}, null);
        try {
            return parseCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the columns by the fixed COL_ indexes, so PROJECTION order must not change without
     * also changing these indexes.
     */
    private List<MapObjectGroup> parseCursor(Cursor cursor) {
        List<MapObjectGroup> groups = Lists.newArrayList();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MapObjectGroup mapObjectGroup = new MapObjectGroup();

                mapObjectGroup.setId(cursor.getLong(COL_ID));
                mapObjectGroup.setGroupId(cursor.getInt(COL_GROUP_ID));
                mapObjectGroup.setUserId(cursor.getInt(COL_USER_ID));
                mapObjectGroup.setJsonObject(cursor.getString(COL_JSON_OBJECT));
                // NeedUpload is stored as a number. Only 1 reads as true, and any other value
                // reads as false.
                mapObjectGroup.setNeedUpload(cursor.getShort(COL_NEED_UPLOAD) == 1);
                groups.add(mapObjectGroup);
            }
        }
        return groups;
    }

    /**
     * The flag is matched as the string "1" or "0", which agrees with the numeric storage read in
     * parseCursor.
     */
    private List<MapObjectGroup> getByUserAndNeedUpload(int userId, boolean needUpdate) {
        Cursor cursor = mContentResolver.query(MapObjectGroupContentProvider.CONTENT_URI, PROJECTION,
                MapObjectGroupDao.Properties.UserId.columnName + " = ? and " + MapObjectGroupDao.Properties.NeedUpload.columnName + "= ?",
                new String[]{String.valueOf(userId), needUpdate ? "1" : "0"}, null);
        try {
            return parseCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Starts a sync for this authority on the first account from AccountManager_. The bundle's
     * extras reach onPerformSync, for example SYNC_EXTRAS_UPLOAD for an upload-only pass.
     */
    public static void requestSync(Context context, Bundle bundle) {
        AccountManager_ accountManager = AccountManager_.getInstance_(context);
        Account account = accountManager.getAccounts().get(0);
        ContentResolver.requestSync(account, AUTHORITY, bundle);
    }

    /**
     * This extractor keys both the group index and the pending set in doDownload. Both are
     * therefore compared by server GroupId.
     */
    private final Function<MapObjectGroup, Integer> MAP_OBJECT_GROUP_ID = new Function<MapObjectGroup, Integer>() {
        @Override
        public Integer apply(MapObjectGroup input) {
            return input.getGroupId();
        }
    };

}

/*
 * Synchronises locally stored map objects with the server for the logged-in user. onPerformSync
 * first uploads rows flagged NeedUpload. Objects whose id is "-1" are created one by one, and
 * edited ones go to the server in a single update call. Then, unless the "upload" extra is set, it
 * downloads each selected group and reconciles it with the local rows through inserts, updates and
 * deletes on the content provider. Group ids come either from the comma-separated SYNC_GROUPS
 * extra or from all groups stored for the user. The static requestSync methods build the extras
 * bundle and ask the platform to schedule a sync for the "eu.rallanor.mapObject" authority.
 */
package eu.rallanor.objects.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.DBMapObject;
import eu.rallanor.dao.DBMapObjectContentProvider;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.dao.MapObjectGroup;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.Settings;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.CreateObjectJsonResponse;
import eu.rallanor.json.response.JsonResponse;
import eu.rallanor.json.response.ObjectsJsonResponse;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.objects.tracking.events.MapObjectSyncCompletedEvent;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.Functions;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;
import eu.rallanor.utils.ServiceUtils;
import eu.rallanor.utils.ServiceUtils_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.osmdroid.util.BoundingBox;

public class MapObjectSyncAdapter extends AbstractThreadedSyncAdapter {

  private static final String TAG = "MapObjectSyncAdapter";
  /**
   * Extras key whose value is a comma-separated list of group ids, such as "3,7", that limits the
   * download to those groups.
   */
  public static final String SYNC_GROUPS = "SYNC_GROUPS";
  private Context mContext;

  MapPostDataLoader mLoader;
  private final UserManager mUserManager;
  private final MapObjectGroupDao mGroupDao;
  private final DBMapObjectDao mDao;
  private final ObjectReader mGroupReader;
  private final ServiceUtils mServiceUtils;
  private final UserSettingsManager mUserSettingsManager;

  /**
   * Key function for Multimaps.index: groups local rows by server object id, so several rows may
   * share one key.
   */
  private static final Function<DBMapObject, Integer> MAP_OBJECT_ID = new Function<DBMapObject, Integer>() {

    @Override
    public Integer apply(DBMapObject map) {
      return map.getObjectId();
    }
  };

  /**
   * Key function that groups pending rows by their UserId column, so each user's uploads are sent
   * separately.
   */
  private static final Function<DBMapObject, Integer> MAP_OBJECT_USER = new Function<DBMapObject, Integer>() {

    @Override
    public Integer apply(DBMapObject map) {
      return map.getUserId();
    }
  };

  /**
   * Key function that groups a user's pending rows by group, so each group's JSON is read once.
   */
  private static final Function<DBMapObject, Long> GROUP_ID_EXTRACTOR = new Function<DBMapObject, Long>() {

    @Override
    public Long apply(DBMapObject map) {
      return map.getGroupId();
    }
  };

  /**
   * The order of these columns fixes the cursor indices that parseCursor reads, 0 to 6; reordering
   * one requires changing the other.
   */
  private final String[] COLUMNS = { DBMapObjectDao.Properties.Id.columnName, DBMapObjectDao.Properties.GroupId.columnName, DBMapObjectDao.Properties.ClientId.columnName, DBMapObjectDao.Properties.JsonObject.columnName,
      DBMapObjectDao.Properties.NeedUpload.columnName, DBMapObjectDao.Properties.ObjectId.columnName, DBMapObjectDao.Properties.UserId.columnName };

  private ContentResolver mContentResolver;

  public MapObjectSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    this.mContext = context;
    mContentResolver = mContext.getContentResolver();
    mUserManager = UserManager_.getInstance_(context);
    mLoader = MapPostDataLoader_.getInstance_(context);
    mGroupDao = MapPostApplication_.getInstance().getDaoSession().getMapObjectGroupDao();
    mDao = MapPostApplication_.getInstance().getDaoSession().getDBMapObjectDao();
    mGroupReader = Json.reader(ObjectGroup.class);
    mServiceUtils = ServiceUtils_.getInstance_(context);
    mUserSettingsManager = UserSettingsManager_.getInstance_(context);
  }

  @Override
  public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
    Settings currentUserSettings = mUserSettingsManager.getCurrentUserSettings();
    // Sync is skipped only when settings exist and syncObjects is 0; with no settings at all the
    // sync proceeds.
    if (currentUserSettings != null && currentUserSettings.userSettings.programSettings.syncObjects == 0) {
      return;
    }
    Log.v(TAG, "Performing Sync MapObject");
    User loggedInUser = mUserManager.getLoggedInUser();
    if (loggedInUser != null) {
      // userId is taken from getClientId and clientId from getUserId. Further down, clientId
      // filters the UserId columns, and userId is passed to the loader and written to the ClientId
      // column.
      String userId = String.valueOf(loggedInUser.getClientId());
      String clientId = String.valueOf(loggedInUser.getUserId());
      boolean uploadRequested = extras.getBoolean("upload", false);
      String syncGroups = extras.getString(SYNC_GROUPS);
      List<Integer> groupIds = Lists.newArrayList();
      // An explicit group list wins; each comma-separated piece is converted with
      // Functions.TO_INTEGER.
      if (!Strings.isNullOrEmpty(syncGroups)) {
        Iterable<String> splitted = Splitter.on(",").split(syncGroups);
        Iterables.addAll(groupIds, Iterables.transform(splitted, Functions.TO_INTEGER));
      } else {
        // Without the extra, every group stored for this user is downloaded.
        List<MapObjectGroup> list = mGroupDao.queryBuilder().where(MapObjectGroupDao.Properties.UserId.eq(clientId)).list();
        for (MapObjectGroup group : list) {
          groupIds.add(group.getGroupId());
        }
      }
      // Upload runs before download, so newly created objects already carry their server id when
      // the download matches remote ids against local rows.
      final List<DBMapObject> needUpload = getByNeedUpload(true);
      if (!needUpload.isEmpty()) {
        doUpload(syncResult, needUpload);
      }
      if (!uploadRequested) {
        doDownload(syncResult, userId, clientId, groupIds);
      }
      // Starts the tracking service only when rows changed; within this class only numInserts is
      // incremented.
      if (syncResult.stats.numInserts + syncResult.stats.numUpdates > 0) {
        mServiceUtils.startIfNotRunning(StatusTrackingService_.class);
      }
      // Posted whenever a user is logged in, even if upload or download recorded errors.
      EventBus.getDefault().post(new MapObjectSyncCompletedEvent());
    }
  }

  /**
   * The single try around the group loop means an I/O or batch failure in one group stops
   * processing of the remaining groups.
   */
  void doDownload(SyncResult syncResult, String userId, String clientId, List<Integer> groupIds) {
    if (groupIds != null && !groupIds.isEmpty()) {
      try {
        List<MapObjectGroup> groups = mGroupDao.queryBuilder().where(MapObjectGroupDao.Properties.GroupId.in(groupIds), MapObjectGroupDao.Properties.UserId.eq(clientId)).build().list();
        for (MapObjectGroup group : groups) {
          ObjectGroup objectGroup = mGroupReader.readValue(group.getJsonObject());
          ObjectsJsonResponse objects = mLoader.getObjects(objectGroup, userId);
          // Only a response with status 1 is reconciled; any other response leaves the group's
          // local rows untouched.
          if (objects != null && objects.status == 1) {
            List<MapObject> remoteObjects = objects.objects;
            Multimap<Integer, DBMapObject> localObjectMap = Multimaps.index(mDao.queryBuilder().where(DBMapObjectDao.Properties.GroupId.eq(objectGroup.id), DBMapObjectDao.Properties.UserId.eq(clientId))
                .build().list(), MAP_OBJECT_ID);
            // Starts with every local id and drops each id the server returns; what remains at the
            // end is deleted locally.
            Set<Integer> toDelete = Sets.newHashSet(localObjectMap.keySet());
            List<ContentProviderOperation> toUpdate = Lists.newArrayList();
            List<ContentValues> toInsert = Lists.newArrayList();

            ObjectWriter writer = Json.writer();
            for (MapObject remoteMap : remoteObjects) {
              Integer objectId = Integer.valueOf(remoteMap.id);
              // Remote objects are re-serialised with the shared writer so the string comparison
              // below matches stored JSON written the same way.
              String newJson = writer.writeValueAsString(remoteMap);
              BoundingBox boundingBox = remoteMap.getBoundingBox();
              if (localObjectMap.containsKey(objectId)) {
                Collection<DBMapObject> collection = localObjectMap.get(objectId);
                for (DBMapObject dbMapObject : collection) {
                  String oldJson = dbMapObject.getJsonObject();
                  // Compares the stored JSON with freshly serialised JSON, so unchanged objects
                  // cause no write. Rows with pending local edits are not overwritten.
                  if (!oldJson.equals(newJson) && !Boolean.TRUE.equals(dbMapObject.getNeedUpload())) {
                    // The update targets one row by primary key and also refreshes the bounding
                    // box. Coordinates are stored multiplied by 1e6, so a north latitude of 48.5
                    // is written as 48500000.0.
                    ContentProviderOperation update = ContentProviderOperation.newUpdate(DBMapObjectContentProvider.CONTENT_URI).withValue(DBMapObjectDao.Properties.JsonObject.columnName, newJson)
                        .withValue(DBMapObjectDao.Properties.LatNorth.columnName, boundingBox.getLatNorth() * 1e6)
                        .withValue(DBMapObjectDao.Properties.LatSouth.columnName, boundingBox.getLatSouth() * 1e6)
                        .withValue(DBMapObjectDao.Properties.LonEast.columnName, boundingBox.getLonEast() * 1e6)
                        .withValue(DBMapObjectDao.Properties.LonWest.columnName, boundingBox.getLonWest() * 1e6)
                        .withSelection(DBMapObjectDao.Properties.Id.columnName + "=?", new String[] { String.valueOf(dbMapObject.getId()) }).build();
                    toUpdate.add(update);
                  }
                }
                toDelete.remove(objectId);
              } else {
                // New rows are stored with NeedUpload false, because their content came from the
                // server.
                ContentValues insert = new ContentValues();
                insert.put(DBMapObjectDao.Properties.ObjectId.columnName, objectId);
                insert.put(DBMapObjectDao.Properties.ClientId.columnName, userId);
                insert.put(DBMapObjectDao.Properties.GroupId.columnName, objectGroup.id);
                insert.put(DBMapObjectDao.Properties.JsonObject.columnName, newJson);
                insert.put(DBMapObjectDao.Properties.NeedUpload.columnName, false);
                insert.put(DBMapObjectDao.Properties.UserId.columnName, clientId);
                insert.put(DBMapObjectDao.Properties.LatNorth.columnName, boundingBox.getLatNorth() * 1e6);
                insert.put(DBMapObjectDao.Properties.LatSouth.columnName, boundingBox.getLatSouth() * 1e6);
                insert.put(DBMapObjectDao.Properties.LonEast.columnName, boundingBox.getLonEast() * 1e6);
                insert.put(DBMapObjectDao.Properties.LonWest.columnName, boundingBox.getLonWest() * 1e6);
                toInsert.add(insert);
                syncResult.stats.numInserts++;
              }
            }
            // Objects not yet created on the server carry id -1 and are kept.
            toDelete.remove(-1);
            for (Integer deletedId : toDelete) {
              // The delete matches on server id and user only, not on group, so every local row
              // with that id for the user is removed.
              ContentProviderOperation delete = ContentProviderOperation.newDelete(DBMapObjectContentProvider.CONTENT_URI)
                  .withSelection(DBMapObjectDao.Properties.ObjectId.columnName + "=? and " + DBMapObjectDao.Properties.UserId.columnName + "=?", new String[] { String.valueOf(deletedId), clientId })
                  .build();
              toUpdate.add(delete);
              syncResult.stats.numDeletes++;
            }
            // Inserts go through bulkInsert and are not part of the batch, so they are written
            // even if the batch below fails.
            if (!toInsert.isEmpty()) {
              mContentResolver.bulkInsert(DBMapObjectContentProvider.CONTENT_URI, toInsert.toArray(new ContentValues[0]));
            }
            if (!toUpdate.isEmpty()) {
              // The cast holds because Lists.newArrayList returns an ArrayList; updates and
              // deletes are applied together in one batch.
              mContentResolver.applyBatch("eu.rallanor.mapObject", (ArrayList<ContentProviderOperation>) toUpdate);
            }
          }
        }
      } catch (IOException | RemoteException | OperationApplicationException e) {
        Log.e(TAG, "Error", e);
        syncResult.stats.numIoExceptions++;
        sendMessage(e.getMessage());
      }
    }
  }

  void sendMessage(String message) {
  }

  /**
   * Pending rows are grouped by user, then by group. Rows whose id is "-1" are created one at a
   * time; the others are sent in one update call whose success clears their NeedUpload flag.
   */
  void doUpload(SyncResult syncResult, List<DBMapObject> needUpload) {
    Multimap<Integer, DBMapObject> byUser = Multimaps.index(needUpload, MAP_OBJECT_USER);
    for (Integer clientId : byUser.keySet()) {
      List<ContentProviderOperation> toUpdate = Lists.newArrayList();
      // The user id sent to the server is the ClientId of the first pending row for this UserId.
      DBMapObject firstObject = Iterables.getFirst(byUser.get(clientId), null);
      Integer userId = -1;
      if (firstObject != null) {
        userId = firstObject.getClientId();
      }

      final List<MapObject> toNew = Lists.newArrayList();
      final List<MapObject> toOld = Lists.newArrayList();
      Multimap<Long, DBMapObject> byGroup = Multimaps.index(byUser.get(clientId), GROUP_ID_EXTRACTOR);
      for (Long groupId : byGroup.keySet()) {
        try {
          ObjectGroup group;
          // A missing group is replaced by a placeholder with id -1, which is cleared before the
          // create call.
          MapObjectGroup groupObj = mGroupDao.queryBuilder().where(MapObjectGroupDao.Properties.GroupId.eq(groupId), MapObjectGroupDao.Properties.UserId.eq(clientId)).build().unique();
          if (groupObj == null) {
            group = new ObjectGroup();
            group.id = -1;
          } else {
            group = mGroupReader.readValue(groupObj.getJsonObject());

          }
          for (DBMapObject dbMapObject : byGroup.get(groupId)) {
            try {
              // The reader is built with the group so the parsed object is tied to it; localId
              // keeps the row key for the later writes.
              MapObject mapObject = Json.reader(MapObject.class, group).readValue(dbMapObject.getJsonObject());
              mapObject.localId = dbMapObject.getId();
              mapObject.setGroup(group);
              if ("-1".equals(mapObject.id)) {
                toNew.add(mapObject);
              } else {
                toOld.add(mapObject);
                // This clearing of NeedUpload is queued here but applied only after the server
                // accepts the bulk update.
                ContentProviderOperation update = ContentProviderOperation.newUpdate(DBMapObjectContentProvider.CONTENT_URI)
                    .withValue(DBMapObjectDao.Properties.NeedUpload.columnName, false).withSelection(DBMapObjectDao.Properties.Id.columnName + " = ?", new String[] { String.valueOf(dbMapObject.getId()) })
                    .build();
                toUpdate.add(update);
              }
            } catch (IOException e) {
              Log.e(TAG, "Error", e);
              syncResult.stats.numIoExceptions++;
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "Error", e);
          syncResult.databaseError = true;
        }
      }
      boolean shoudRefresh = false;
      for (MapObject mapObject : toNew) {
        try {
          if (mapObject.getGroup().id == -1) {
            mapObject.setGroup(null);
          }
          // Each new object is created by its own request; a failed request leaves the row flagged
          // for the next sync.
          CreateObjectJsonResponse response = mLoader.createObject(mapObject, String.valueOf(userId), String.valueOf(clientId));
          if (response != null && response.status == 1) {
            // The row is rewritten with the server id, inside its JSON as well, and unflagged.
            // This goes through the DAO, not the provider, which is why the change is announced by
            // hand below.
            DBMapObject load = mDao.load(mapObject.localId);
            load.setNeedUpload(false);
            load.setObjectId(response.objectId);
            mapObject.id = String.valueOf(response.objectId);
            load.setJsonObject(Json.writer().writeValueAsString(mapObject));
            mDao.update(load);
            shoudRefresh = true;
          }
        } catch (IOException e) {
          Log.e(TAG, "Error", e);
          syncResult.stats.numIoExceptions++;
        }
      }
      if (shoudRefresh) {
        // A single notification covers all created objects of this user.
        mContentResolver.notifyChange(DBMapObjectContentProvider.CONTENT_URI, null);
      }
      if (!toOld.isEmpty()) {
        try {
          JsonResponse updateObjects = mLoader.updateObjects(String.valueOf(userId), String.valueOf(clientId), toOld.toArray(new MapObject[0]));
          // On any status other than 1 the queued updates are dropped, so the rows keep NeedUpload
          // and are sent again next time.
          if (updateObjects != null && updateObjects.status == 1) {
            try {
              // Applies only the operations queued for this user.
              mContentResolver.applyBatch("eu.rallanor.mapObject", (ArrayList<ContentProviderOperation>) toUpdate);
            } catch (RemoteException | OperationApplicationException e) {
              Log.e(TAG, "Error", e);
              syncResult.databaseError = true;
            }
          } else {
            Log.e(TAG, "No response from server." + (updateObjects == null ? "" : updateObjects.text));
            syncResult.stats.numIoExceptions++;
          }
        } catch (IOException e) {
          Log.e(TAG, "Error", e);
          syncResult.stats.numIoExceptions++;
        } catch (Exception e) {
          Log.e(TAG, "Error", e);
        }
      }

    }
  }

  /**
   * The boolean column is matched as "1" or "0", the form parseCursor also reads back.
   */
  private List<DBMapObject> getByNeedUpload(boolean needUpload) {
    Cursor cursor = null;
    try {
      cursor = mContentResolver.query(DBMapObjectContentProvider.CONTENT_URI, COLUMNS, DBMapObjectDao.Properties.NeedUpload.columnName + "= ?", new String[] { needUpload ? "1" : "0" }, null);
      return parseCursor(cursor);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns an empty list for a null cursor. NeedUpload is true only for the stored value 1.
   */
  private List<DBMapObject> parseCursor(Cursor cursor) {
    List<DBMapObject> objects = Lists.newArrayList();
    if (cursor != null) {
      while (cursor.moveToNext()) {
        DBMapObject object = new DBMapObject();
        object.setId(cursor.getLong(0));
        object.setGroupId(cursor.getLong(1));
        object.setClientId(cursor.getInt(2));
        object.setJsonObject(cursor.getString(3));
        object.setNeedUpload(cursor.getShort(4) == 1);
        object.setObjectId(cursor.getInt(5));
        object.setUserId(cursor.getInt(6));
        objects.add(object);
      }
    }
    return objects;
  }

  /**
   * Joins the group ids into SYNC_GROUPS, so ids 3 and 7 give "3,7"; an empty iterable schedules
   * no sync.
   */
  public static void requestSync(Context context, Iterable<ObjectGroup> groups) {
    if (!Iterables.isEmpty(groups)) {
      Bundle bundle = new Bundle();
      bundle.putString(SYNC_GROUPS, Joiner.on(",").join(Iterables.transform(groups, ObjectGroup.ID_EXTRACTOR)));
      requestSync(context, bundle);
    }
  }

  /**
   * Uses the first account returned and always marks the request manual and expedited, whatever
   * the caller's bundle held.
   */
  private static void requestSync(Context context, Bundle bundle) {
    AccountManager_ accountManager = AccountManager_.getInstance_(context);
    List<Account> accounts = accountManager.getAccounts();
    Account account = accounts.get(0);
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    ContentResolver.requestSync(account, "eu.rallanor.mapObject", bundle);
  }

  /**
   * With upload true, onPerformSync uploads pending rows and skips the download.
   */
  public static void requestSync(Context context, boolean manual, boolean expedited, boolean upload) {
    Bundle bundle = new Bundle();
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited);
    bundle.putBoolean("upload", upload);
    requestSync(context, bundle);
  }

}

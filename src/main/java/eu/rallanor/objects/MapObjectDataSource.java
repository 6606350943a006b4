/*
 * Stores the logged-in user's map objects in the local database and reads them back. Each object
 * is kept as a JSON string plus its bounding box in E6 integer columns, so rows can be selected by
 * user, group, object id or area. save writes rows, flags them for upload, notifies observers of
 * the provider URI and starts a sync. Readers go through the content resolver or the DAO,
 * deserialize with a reader bound to the given group, and copy the row key into localId. With no
 * logged-in user, writes do nothing and reads return null or an empty list.
 */
package eu.rallanor.objects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostApplication;
import eu.rallanor.dao.DBMapObject;
import eu.rallanor.dao.DBMapObjectContentProvider;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.sync.MapObjectSync;

import java.io.IOException;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.BoundingBoxE6;

@EBean
public class MapObjectDataSource {
	
	private static final String TAG = "MapObjectUtils";
	
	/**
	 * Queries read the JSON at index 0 and the row key at index 1, so this order must stay.
	 */
	private static final String[] COLUMNS =
		{ 
			DBMapObjectDao.Properties.JsonObject.columnName,
			DBMapObjectDao.Properties.Id.columnName
		};
	
	
	@App
	MapPostApplication mApp;

	@Bean
	MapObjectSync mSync;
	
	@RootContext
	Context mContext;
	
	@Bean
	UserManager mUserManager;
	
	DBMapObjectDao mDao;
	ContentResolver mContentResolver;
	
	/**
	 * Runs after injection. The resolver and DAO come from the injected application, so mApp must
	 * already be set.
	 */
	@AfterInject
	void init() {
		mContentResolver = mApp.getContentResolver();
		mDao = mApp.getDaoSession().getDBMapObjectDao();
	}
	
	public void save(MapObject... mapObjects) {
		User user = mUserManager.getLoggedInUser();
		
		if (user != null) {
			ObjectWriter writer = Json.writer();
			
			for (MapObject mapObject : mapObjects) { 
				// An existing row keeps its group, object, user and client ids; these are set only
				// when the object has no row yet.
				DBMapObject dbMapObject = mDao.load(mapObject.localId);
				
				if (dbMapObject == null) {
					dbMapObject = new DBMapObject();
					
					dbMapObject.setGroupId(Integer.valueOf(mapObject.getGroup().id).longValue());
					dbMapObject.setObjectId(Integer.valueOf(mapObject.id));
					dbMapObject.setUserId(Long.valueOf(user.getUserId()).intValue());
					dbMapObject.setClientId(user.getClientId());				
				}
				
				BoundingBox boundingBox = mapObject.getBoundingBox();
				
				// Degrees are stored as integer millionths, truncated: 48.1234567 becomes
				// 48123456.
				dbMapObject.setLatNorth((int)(boundingBox.getLatNorth() * 1e6));
				dbMapObject.setLatSouth((int)(boundingBox.getLatSouth() * 1e6));
				dbMapObject.setLonEast((int)(boundingBox.getLonEast() * 1e6));
				dbMapObject.setLonWest((int)(boundingBox.getLonWest() * 1e6));
				
				dbMapObject.setNeedUpload(true);
				
				// A serialization failure is only logged, and the row is still saved with its
				// previous JSON or none.
				try {
					dbMapObject.setJsonObject(writer.writeValueAsString(mapObject));
				} catch (JsonProcessingException e) {
					Log.e(TAG, "Error serializing Map Object", e);
				}
				
				// The key returned by the insert is written back, so later saves of the same
				// object replace its row.
				mapObject.localId = mDao.insertOrReplace(dbMapObject);
			}
			
			// Observers are notified and a sync started once per call, not per object, and not at
			// all for an empty call.
			if (mapObjects.length > 0) {
				mContentResolver.notifyChange(DBMapObjectContentProvider.CONTENT_URI, null);
				mSync.sync();
			}
		}
	}
	
	public MapObject getByObjectId(int objectId) throws IOException {
		return getByObjectId(objectId, new ObjectGroup());
	}
	
	public MapObject getByObjectId(int objectId, ObjectGroup group) throws IOException {
		MapObject mapObject = null;
		
		User user = mUserManager.getLoggedInUser();
		
		if (user != null) {
			String where = 
					DBMapObjectDao.Properties.UserId.columnName + "=? and " +
					DBMapObjectDao.Properties.ObjectId.columnName + "=?";

			
			Cursor cursor = mContentResolver.query(DBMapObjectContentProvider.CONTENT_URI, COLUMNS, where, 
					new String[] {String.valueOf(user.getUserId()), String.valueOf(objectId) }, null);
			
	
			try {
				// Only the first matching row is read; null is returned when none matches.
				if (cursor.moveToNext()) {
					mapObject = Json.reader(MapObject.class, group).readValue(cursor.getString(0));
					mapObject.localId = cursor.getLong(1);
				}
			} finally {
				cursor.close();
			}
		}
		
		return mapObject;
	}
	
	public List<MapObject> getByGroup(ObjectGroup group) throws IOException {
		List<MapObject> objects = Lists.newArrayList();
		User user = mUserManager.getLoggedInUser();
		
		if (user != null) {
			String where = 
					DBMapObjectDao.Properties.UserId.columnName + "=? and " +
					DBMapObjectDao.Properties.GroupId.columnName + "=?";

			
			Cursor cursor = mContentResolver.query(DBMapObjectContentProvider.CONTENT_URI, COLUMNS, where, 
					new String[] {String.valueOf(user.getUserId()), String.valueOf(group.id) }, null);
			
	
			try {
				while (cursor.moveToNext()) {
					MapObject mapObject = Json.reader(MapObject.class, group).readValue(cursor.getString(0));
					mapObject.localId = cursor.getLong(1);

					objects.add(mapObject);
				}
			} finally {
				cursor.close();
			}
		}
		
		return objects;
	}
	
	/**
	 * Loads by local row key through the DAO. A logged-in user is required, but the row's user id
	 * is not compared here.
	 */
	public MapObject getById(long id, ObjectGroup group) throws IOException {
		MapObject mapObject = null;
		
		User user = mUserManager.getLoggedInUser();
		
		if (user != null) {
			DBMapObject dbMapObject = mDao.load(id);
			
			if (dbMapObject != null) {
				mapObject = Json.reader(MapObject.class, group).readValue(dbMapObject.getJsonObject());
				mapObject.localId = dbMapObject.getId();
			}
		}
		
		return mapObject;
	}
	
	public List<MapObject> getByBoundingBox(BoundingBoxE6 boundingBox, ObjectGroup group) throws IOException {
		List<MapObject> objects = Lists.newArrayList();
		User user = mUserManager.getLoggedInUser();
		
		if (user != null) {
			// Uses an overlap test with strict bounds: a row matches when its box intersects the
			// query box. For a query over latitudes 10..20, a row whose south edge is exactly 20
			// is left out.
			List<DBMapObject> dbObjects = mDao.queryBuilder().where(
					DBMapObjectDao.Properties.LatNorth.gt(boundingBox.getLatSouthE6()),
					DBMapObjectDao.Properties.LatSouth.lt(boundingBox.getLatNorthE6()),
					DBMapObjectDao.Properties.LonWest.lt(boundingBox.getLonEastE6()),
					DBMapObjectDao.Properties.LonEast.gt(boundingBox.getLonWestE6()),
					DBMapObjectDao.Properties.GroupId.eq(group.id),
					DBMapObjectDao.Properties.UserId.eq(user.getUserId())
					).list();
			
			for (DBMapObject dbObject : dbObjects) {
				MapObject mapObject = Json.reader(MapObject.class, group).readValue(dbObject.getJsonObject());
				mapObject.localId = dbObject.getId();
				objects.add(mapObject);
			}
		}
		
		return objects;
	}

	/**
	 * Builds the same overlap test as getByBoundingBox as a parenthesized SQL fragment, without
	 * the user and group filters, for combining with other conditions.
	 */
	public static String getBboxQuery(BoundingBoxE6 boundingBox) {
		return "(" +
			DBMapObjectDao.Properties.LatNorth.columnName + ">" + boundingBox.getLatSouthE6() + " and " +
			DBMapObjectDao.Properties.LatSouth.columnName + "<" + boundingBox.getLatNorthE6() + " and " +
			DBMapObjectDao.Properties.LonWest.columnName + "<" + boundingBox.getLonEastE6() + " and " +
			DBMapObjectDao.Properties.LonEast.columnName + ">" + boundingBox.getLonWestE6() +
			")";
	}

	/**
	 * Reloads the object by localId and copies the stored state into it in place. A null object or
	 * a missing row leaves it unchanged, and read errors are only logged.
	 */
	public void refresh(MapObject mapObject) {
		try {
			if (mapObject != null) {
				MapObject byId = getById(mapObject.localId, mapObject.getGroup());
				
				if (byId != null) {
					mapObject.copyFrom(byId);
				}
			}
		} catch (NumberFormatException | IOException e) {
			Log.e(TAG, "Error refreshing object", e);
		}
	}

	/**
	 * Replaces the injected manager; every later call checks the logged-in user through it.
	 */
	public void setUserManager(UserManager userManager) {
		mUserManager = userManager;
	}
	
}

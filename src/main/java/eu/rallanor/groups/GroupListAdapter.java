/*
 * Backs an expandable list of the logged-in user's map object groups and tracks which groups and
 * objects the user has selected; each child row is one map object of its group. Group rows come
 * from a raw SQL filter query run through the adapter's FilterQueryProvider. Each group's children
 * are fetched through the content provider when the list asks for them. The selection and change
 * sets are package-visible, so GroupListItem rows edit them directly. bindGroupView must cache a
 * group before its children bind, because bindChildView looks the group up by id. update() writes
 * toggled groups back and requests sync.
 */
package eu.rallanor.groups;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckedTextView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.MapPostApplication;
import eu.rallanor.R;
import eu.rallanor.dao.DBMapObjectContentProvider;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.dao.MapObjectGroupContentProvider;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncAdapter;
import eu.rallanor.objects.sync.MapObjectSyncAdapter;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.utils.ServiceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.osmdroid.util.BoundingBoxE6;

@EBean
public class GroupListAdapter extends CursorTreeAdapter implements
		ExpandableListView.OnChildClickListener {
	private static final String TAG = "GroupListAdapter";
	/**
	 * Selection modes read by onChildClick and GroupListItem.setAdapter; in single mode a new pick
	 * clears every earlier selection, and group checkboxes are disabled.
	 */
	public static final int SELECT_MULTIPLE = 0;

	public static final int SELECT_SINGLE = 1;
	private final Context mContext;

	private final ContentResolver mContentResolver;

	private final LayoutInflater mInflater;

	private final ObjectReader mGroupReader;

	@App
	MapPostApplication mApp;

	@Bean
	ServiceUtils mServiceUtils;

	@Bean
	UserManager mUserManager;

	/**
	 * Objects currently checked; filled by clicks, by addSelectedObjects, by binding children of
	 * selected groups, and by GroupListItem when a group is checked.
	 */
	final Set<MapObject> mSelectedObjects = Sets.newHashSet();

	/**
	 * Groups whose checkbox is checked; GroupListItem adds and removes them, and onChildClick
	 * drops a group once one of its objects is unchecked.
	 */
	final Set<ObjectGroup> mSelectedGroups = Sets.newHashSet();

	/**
	 * Groups whose status was toggled in a row; update() writes each one back to the database.
	 */
	final Set<ObjectGroup> mUpdatedGroups = Sets.newHashSet();

	/**
	 * Groups whose children cursor has been requested; GroupListItem loads all objects of a
	 * checked group only when the group is in this set.
	 */
	final Set<ObjectGroup> mExpandedGroups = Sets.newHashSet();

	/**
	 * Parsed groups keyed by group id, so each group's JSON is read once and every bind reuses the
	 * same instance, which keeps status toggles made in the row; bindChildView reads it too, and
	 * reset() clears it.
	 */
	private final Map<Integer, ObjectGroup> mGroupCache = Maps.newHashMap();

	/**
	 * Column order fixes the indices the group cursor is read by: 0 is the row id, 1 the group
	 * JSON and 2 the group id.
	 */
	private static final String[] GROUP_COLUMNS = new String[] {
			MapObjectGroupDao.Properties.Id.columnName,
			MapObjectGroupDao.Properties.JsonObject.columnName,
			MapObjectGroupDao.Properties.GroupId.columnName };

	/**
	 * Selects the user's groups that hold at least one of the user's objects whose JSON matches
	 * the LIKE pattern; the three placeholders take the user id twice and then the pattern, and
	 * rows are ordered by row id.
	 */
	private static final String FILTER_QUERY = "select "
			+ Joiner.on(",").join(GROUP_COLUMNS) + " from "
			+ "MAP_OBJECT_GROUP" + " where "
			+ MapObjectGroupDao.Properties.UserId.columnName
			+ "=? and "
			+ MapObjectGroupDao.Properties.GroupId.columnName
			+ " in (select distinct "
			+ DBMapObjectDao.Properties.GroupId.columnName + " from "
			+ "DBMAP_OBJECT" + " where "
			+ DBMapObjectDao.Properties.UserId.columnName
			+ "=? and "
			+ DBMapObjectDao.Properties.JsonObject.columnName + " like ?) order by "
			+ MapObjectGroupDao.Properties.Id.columnName;

	/**
	 * Set in init() and queried only once mUserId is set, which init() also does.
	 */
	SQLiteDatabase mDb;

	private User mUser;

	private String mUserId;

	private String mFilter;

	/**
	 * Child cursor columns, read by index in bindChildView: 0 row id, 1 object id, 2 object JSON,
	 * 3 group id.
	 */
	private static final String[] COLUMNS = new String[] {
			DBMapObjectDao.Properties.Id.columnName,
			DBMapObjectDao.Properties.ObjectId.columnName,
			DBMapObjectDao.Properties.JsonObject.columnName,
			DBMapObjectDao.Properties.GroupId.columnName };

	private int mMode = SELECT_MULTIPLE;

	/**
	 * When set, limits child rows to objects inside this box; null means no limit.
	 */
	private BoundingBoxE6 mBoundingBox = null;

	class GroupFilterQueryProvider implements FilterQueryProvider {

		/**
		 * Called by the adapter's filter with the typed text; the returned cursor becomes the
		 * group cursor, so until a user id is known the list stays empty.
		 */
		public Cursor runQuery(CharSequence aFilter) {
			Cursor aVisibleGroups = null;
			if (!Strings.isNullOrEmpty(mUserId)) {
				// Stored so getChildrenCursor applies the same text to the children; a null filter
				// becomes "", which the pattern turns into a match on any object_name string
				// value.
				mFilter = aFilter == null ? "" : aFilter.toString();
				aVisibleGroups = mDb.rawQuery(FILTER_QUERY, new String[] {
						mUserId, mUserId, buildLikeQueryPart(mFilter) });

			}
			return aVisibleGroups;
		}

	}

	public GroupListAdapter(Context pContext) {
		// The group cursor starts null and is supplied later by the filter; true asks the adapter
		// to requery when the data changes.
		super(null, pContext, true);
		mContext = pContext;

		mContentResolver = pContext.getContentResolver();
		mInflater = LayoutInflater.from(pContext);
		mGroupReader = Json.reader(ObjectGroup.class);
		this.setFilterQueryProvider(new GroupFilterQueryProvider());
	}

	/**
	 * Builds a LIKE pattern that matches the text anywhere inside an object_name JSON string
	 * value; for "ab" it yields %"object_name":"%ab%"%.
	 */
	private String buildLikeQueryPart(String pContent) {
		return new StringBuilder("%")
				.append("\"")
				.append("object_name")
				.append("\":\"")
				.append("%")
				.append(pContent)
				.append("%")
				.append("\"")
				.append("%").toString();
	}

	/**
	 * Runs once views are wired, from GroupListAdapter_.onViewChanged; until then mUserId is null
	 * and runQuery returns no cursor, and with no logged-in user it stays null.
	 */
	@AfterViews
	void init() {
		mDb = mApp.getDaoSession().getDatabase();
		mUser = mUserManager.getLoggedInUser();
		if (mUser != null)
			mUserId = String.valueOf(mUser.getUserId());
	}

	/**
	 * Drops all selections, cached groups and pending changes and marks the data invalid, so the
	 * next bind parses the group JSON again.
	 */
	public void reset() {
		mExpandedGroups.clear();
		mGroupCache.clear();
		mSelectedGroups.clear();
		mSelectedObjects.clear();
		mUpdatedGroups.clear();
		notifyDataSetInvalidated();
	}

	/**
	 * Saves every toggled group for the logged-in user in one batch on the group provider and
	 * flags each row for upload, then starts the tracking service and requests object and group
	 * sync; it does nothing when no user is logged in.
	 */
	public void update() {
		User aUser = mUserManager.getLoggedInUser();
		if (aUser == null)
			return;
		ObjectWriter aWriter = Json.writer();
		ArrayList<ContentProviderOperation> aDbOps = Lists.newArrayList();
		// A group that fails to serialize is logged and left out, while the rest still go into the
		// batch.
		for (ObjectGroup anObjectGroup : mUpdatedGroups) {
			String aJson;
			try {
				aJson = aWriter.writeValueAsString(anObjectGroup);
				// The selection matches on user id and group id, so only the user's copy of that
				// group changes.
				aDbOps.add(ContentProviderOperation
						.newUpdate(MapObjectGroupContentProvider.CONTENT_URI)
						.withValue(MapObjectGroupDao.Properties.JsonObject.columnName,
								aJson)
						.withValue(MapObjectGroupDao.Properties.NeedUpload.columnName,
								true)
						.withSelection(
								MapObjectGroupDao.Properties.UserId.columnName
										+ "=? and "
										+ MapObjectGroupDao.Properties.GroupId.columnName
										+ "=?",
								new String[] {
										String.valueOf(aUser.getUserId()),
										String.valueOf(anObjectGroup.id) })
						.build());
			} catch (JsonProcessingException aException) {
				Log.e(TAG, "Error", aException);
			}
		}
		try {
			if (!aDbOps.isEmpty())
				mContentResolver.applyBatch("eu.rallanor.mapObjectGroup", aDbOps);
		} catch (RemoteException aException) {
			Log.e(TAG, "Error", aException);
		} catch (OperationApplicationException aException) {
			Log.e(TAG, "Error", aException);
		} finally {
			// These calls sit in finally, so the service start and the sync requests happen even
			// when no rows were written or the batch failed.
			mServiceUtils.startIfNotRunning(StatusTrackingService_.class);
			// The object sync receives the same toggled groups that were just written.
			MapObjectSyncAdapter.requestSync(mContext, mUpdatedGroups);
			MapObjectGroupSyncAdapter.requestSync(mContext, new Bundle());
		}
	}

	public Set<ObjectGroup> getSelectedGroups() {
		return mSelectedGroups;
	}

	public Set<MapObject> getSelectedObjects() {
		return mSelectedObjects;
	}

	@Override
	protected Cursor getChildrenCursor(Cursor pGroupCursor) {
		User aUser = mUserManager.getLoggedInUser();
		if (aUser != null) {
			// Column 1 of the group cursor is the group JSON (see GROUP_COLUMNS).
			String aGroupJson = pGroupCursor.getString(1);
			try {
				ObjectGroup aGroup = mGroupReader.<ObjectGroup> readValue(aGroupJson);
				if (!"post-service-tasks".equals(aGroup.source)) {
					// Recording the group here lets GroupListItem load its objects when the group
					// is checked.
					if (!mExpandedGroups.contains(aGroup)) {
						mExpandedGroups.add(aGroup);
					}
					// Parameters follow the placeholder order: group id, user id, then the
					// optional pattern; for group 7, user 3 and filter "ab" the array is "7", "3",
					// %"object_name":"%ab%"%.
					List<String> aParams = Lists.newArrayList(String
							.valueOf(aGroup.id), String.valueOf(aUser
							.getUserId()));
					StringBuilder aQueryBuilder = new StringBuilder();
					if (!Strings.isNullOrEmpty(mFilter)) {
						aQueryBuilder.append(" and ")
								.append(DBMapObjectDao.Properties.JsonObject.columnName)
								.append(" like ?");
						aParams.add(buildLikeQueryPart(mFilter));
					}

					// The bounding box clause is appended as SQL text and adds no parameters.
					if (mBoundingBox != null) {
						aQueryBuilder.append(" and ").append(
								MapObjectDataSource.getBboxQuery(mBoundingBox));
					}
					return mContentResolver.query(
							DBMapObjectContentProvider.CONTENT_URI,
							COLUMNS,
							DBMapObjectDao.Properties.GroupId.columnName
									+ "=? and "
									+ DBMapObjectDao.Properties.UserId.columnName
									+ "=?" + aQueryBuilder.toString(),
							aParams.toArray(new String[0]), null);
				}
			} catch (IOException aException) {
				Log.e(TAG, "Error deserializing Group object", aException);
			}
		}

		return null;
	}

	@Override
	protected View newGroupView(Context pContext, Cursor pCursor,
			boolean pIsLastChild, ViewGroup pParent) {
		// Each group row is a GroupListItem_; setAdapter gives it the shared selection sets and
		// enables or disables its checkbox from the current mode.
		GroupListItem aListItem = GroupListItem_.build(pContext);
		aListItem.setAdapter(this);
		return aListItem;
	}

	@Override
	protected void bindGroupView(View pView, Context pContext, Cursor pCursor,
			boolean pIsLastChild) {
		try {
			// Column 2 holds the group id, the cache key that child rows also use.
			int aGroupId = pCursor.getInt(2);
			ObjectGroup aGroup;
			if (mGroupCache.containsKey(aGroupId)) {
				aGroup = mGroupCache.get(aGroupId);
			} else {
				String aGroupJson = pCursor.getString(1);
				aGroup = mGroupReader.<ObjectGroup> readValue(aGroupJson);
				mGroupCache.put(aGroupId, aGroup);
			}

			if (pView instanceof GroupListItem) {
				((GroupListItem) pView).bind(aGroup);
			}

		} catch (IOException aException) {
			Log.e(TAG, "Error", aException);
		}
	}

	@Override
	protected View newChildView(Context pContext, Cursor pCursor,
			boolean pIsLastChild, ViewGroup pParent) {
		// The row is inflated without attaching; its params are then replaced with list-row
		// params, full width and content height.
		LinearLayout aView = (LinearLayout) mInflater.inflate(
				R.layout.group_item_child, pParent, false);
		aView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// The text view is kept as the row's tag, so binding and clicks reach it without a lookup.
		aView.setTag(aView.findViewById(R.id.textView));
		return aView;
	}

	@Override
	protected void bindChildView(View pView, Context pContext, Cursor pCursor,
			boolean pIsLastChild) {
		// Columns 2 and 3 of the child cursor are the object JSON and its group id (see COLUMNS).
		String anObjectJson = pCursor.getString(2);
		Integer aGroupId = pCursor.getInt(3);
		try {
			// Relies on bindGroupView having cached this group already; the cached instance is
			// passed to the object reader.
			ObjectGroup aGroup = mGroupCache.get(aGroupId);
			ObjectReader anObjectReader = Json.reader(MapObject.class, aGroup);
			MapObject aMapObject = anObjectReader.<MapObject> readValue(anObjectJson);
			// The local id comes from the row id column.
			aMapObject.localId = pCursor.getLong(0);
			CheckedTextView aTextView = (CheckedTextView) pView.getTag();
			if (aTextView != null) {
				aTextView.setText(Html.fromHtml("<u>" + aMapObject.name + "</u>"));
				// The object becomes the text view's tag, which onChildClick reads back.
				aTextView.setTag(aMapObject);

				// add group objects to selected objects list
				if (mSelectedGroups.contains(aGroup)) {
					mSelectedObjects.add(aMapObject);
				}
				// The checked state is derived again from the selection set on every bind, because
				// row views are reused.
				aTextView.setChecked(mSelectedObjects.contains(aMapObject));
			}
		} catch (IOException aException) {
			Log.e(TAG, "Error", aException);
		}
	}

	/**
	 * Toggles the clicked object in the selection, shows its name, and returns true so the list
	 * treats the click as handled. The row's tag is the CheckedTextView and that view's tag is the
	 * MapObject, set in newChildView and bindChildView.
	 */
	public boolean onChildClick(ExpandableListView pParent, View pView,
			int pGroupPosition, int pChildPosition, long pId) {
		boolean aNeedNotify = false;
		MapObject aMapObjectTag = (MapObject) ((CheckedTextView) pView
				.getTag()).getTag();

		if (mSelectedObjects.contains(aMapObjectTag)) {
			mSelectedObjects.remove(aMapObjectTag);
		} else {
			// In single mode, picking a new object clears all other selections and forces a
			// redraw, so rows that were checked before uncheck.
			if (mMode == SELECT_SINGLE) {
				mSelectedGroups.clear();
				mSelectedObjects.clear();
				aNeedNotify = true;
			}
			mSelectedObjects.add(aMapObjectTag);
		}
		((CheckedTextView) pView.getTag()).setChecked(mSelectedObjects
				.contains(aMapObjectTag));

		showObjectSelectedMessage(aMapObjectTag);
		// Unchecking an object of a checked group also unchecks the group; otherwise bindChildView
		// would put the object back into the selection on the next bind.
		if (!mSelectedObjects.contains(aMapObjectTag)
				&& mSelectedGroups.contains(aMapObjectTag.getGroup())) {
			mSelectedGroups.remove(aMapObjectTag.getGroup());
			aNeedNotify = true;
		}
		if (aNeedNotify) {
			notifyDataSetChanged();
		}

		return true;
	}

	/**
	 * Shown on every click, whether the object was selected or unselected; objects without a name
	 * show nothing.
	 */
	private void showObjectSelectedMessage(MapObject pObject) {
		if (!Strings.isNullOrEmpty(pObject.name)) {
			Toast.makeText(mContext,
					pObject.name.trim(), Toast.LENGTH_SHORT).show();
		}
	}

	public void addSelectedObjects(Collection<MapObject> pSelectedObjects) {
		mSelectedObjects.addAll(pSelectedObjects);
	}

	/**
	 * Filtering goes through the adapter's Filter, which calls GroupFilterQueryProvider.runQuery
	 * and swaps in the returned group cursor.
	 */
	public void applyFilter(String pString) {
		getFilter().filter(pString);
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * Set the mode before group rows are created, because each row reads it only in setAdapter.
	 */
	public void setMode(int pMode) {
		mMode = pMode;
	}

	public BoundingBoxE6 getBoundingBox() {
		return mBoundingBox;
	}

	/**
	 * Applies to children queried after this call; rows already shown are not refreshed.
	 */
	public void setBoundingBox(BoundingBoxE6 pBoundingBox) {
		mBoundingBox = pBoundingBox;
	}

}

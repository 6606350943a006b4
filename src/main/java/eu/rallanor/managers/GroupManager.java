/*
 * Lets the user pick groups of map objects in a dialog, then loads every object of the chosen
 * groups and hands the result back through Callback. fetchGroups first requests group and object
 * syncs when an account and a network are present, then shows the dialog built on
 * GroupListAdapter. The adapter also serves as the target of the group CursorLoader. The
 * constructor registers a broadcast receiver on the Activity, so close() must be called to
 * unregister it and to release the adapter. After close(), the adapter is null and the dialog and
 * cursor paths do nothing.
 */
package eu.rallanor.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.dao.MapObjectGroupContentProvider;
import eu.rallanor.dao.MapObjectGroupDao;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.groups.GroupListAdapter;
import eu.rallanor.groups.GroupListView;
import eu.rallanor.groups.GroupListView_;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncAdapter;
import eu.rallanor.objects.sync.MapObjectSyncAdapter;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.utils.HandledAsyncTask;
import eu.cyvevel.utils.DialogUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.res.StringRes;
import org.osmdroid.util.BoundingBoxE6;

@EBean
public class GroupManager implements LoaderManager.LoaderCallbacks<Cursor>
{
  private static final String TAG = "GroupManager";
  /**
   * The id, JSON and group-id columns of the group table, which the cursor loader hands to the
   * adapter.
   */
  private static final String[] COLUMNS = { MapObjectGroupDao.Properties.Id.columnName, MapObjectGroupDao.Properties.JsonObject.columnName, MapObjectGroupDao.Properties.GroupId.columnName };
  private Context mContext;
  @Bean
  GroupListAdapter mGroupListAdapter;
  @Bean
  MapObjectDataSource mObjectDataSource;
  @Bean
  UserManager mUserManager;
  String mUserId;
  String mClientId;
  @Bean
  NetworkManager mNetworkManager;
  @Bean
  UserSettingsManager mSettingsManager;

  @Bean
  AccountManager mAccountManager;

  @StringRes(R.string.no_groups)
  String no_groups;
  @StringRes(android.R.string.ok)
  String ok;
  @StringRes(R.string.cancel)
  String cancel;
  /**
   * Sync errors reach the user only while the selection dialog is open: the dialog is closed and
   * the broadcast message is shown. When no dialog is open, the broadcast is ignored.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if ((MapObjectGroupSyncAdapter.ACTION_MAP_GROUP_MESSAGE.equals(intent.getAction())) && (GroupManager.this.mDialog != null)) {
        GroupManager.this.mDialog.dismiss();
        String message = intent.getExtras().getString(MapObjectGroupSyncAdapter.KEY_MAP_GROUP_MESSAGE);
        DialogUtils.showErrorDialog(GroupManager.this.mContext, message);
      }
    }
  };
  /**
   * Non-null only between builder.create() and a button press, so the receiver uses it to tell
   * whether a selection is in progress.
   */
  private AlertDialog mDialog = null;
  HandledAsyncTask<Void, Void, Void> mFetchTask;

  public GroupManager(Context pContext)
  {
    // Throws IllegalStateException for any non-Activity context, because showGroupSelect later
    // casts mContext to Activity.
    Preconditions.checkState(pContext instanceof Activity, "Context must be an activity");
    mContext = pContext;
    IntentFilter intentFilter = new IntentFilter(MapObjectGroupSyncAdapter.ACTION_MAP_GROUP_MESSAGE);
    mContext.registerReceiver(mReceiver, intentFilter);
  }

  @AfterInject
  void init()
  {
    // When no user is logged in, mUserId and mClientId stay null, and onCreateLoader then filters
    // on a null user id.
    User user = mUserManager.getLoggedInUser();
    if (user != null) {
      mUserId = String.valueOf(user.getUserId());
      mClientId = String.valueOf(user.getClientId());
    }
  }

  public void close()
  {
    cancelTask();
    if (mGroupListAdapter != null) {
      mGroupListAdapter.reset();
      mGroupListAdapter.changeCursor(null);
      mGroupListAdapter = null;
    }
    // A failed unregister is swallowed, and mContext is nulled either way, so a second close()
    // (for example from finalize) does nothing more.
    if (mContext != null)
      try {
        mContext.unregisterReceiver(mReceiver);
      }
      catch (Exception localException)
      {
      }
      finally {
        mContext = null;
      }
  }

  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }

  private void cancelTask() {
    if (mFetchTask != null) {
      mFetchTask.cancel(true);
      mFetchTask = null;
    }
  }

  public void fetchGroups(Callback pCallback, Set<MapObject> pSelectedObjects)
  {
    fetchGroups(pCallback, pSelectedObjects, -1);
  }

  public void fetchGroups(final Callback pCallback, final Set<MapObject> pSelectedObjects, final int pTitle) {
    // Only one fetch runs at a time: a fetch still pending is cancelled and replaced.
    cancelTask();
    this.mFetchTask = new HandledAsyncTask<Void, Void, Void>()
    {
      protected void onFinally()
      {
        pCallback.processStop();
        GroupManager.this.mFetchTask = null;
      }

      protected void onPreExecute()
      {
        pCallback.processStart();
      }

      protected Void doTask(Void[] params)
        throws Exception
      {
        // Syncs are only requested, not waited for, so the dialog may open before fresh groups
        // arrive. The cursor loader refreshes the list later.
        if ((!GroupManager.this.mAccountManager.getAccounts().isEmpty()) && (GroupManager.this.mNetworkManager.isNetworkAvailable()))
        {
          Bundle extras = new Bundle();
          extras.putBoolean("force", true);
          extras.putBoolean("expedited", true);
          MapObjectGroupSyncAdapter.requestSync(GroupManager.this.mContext, extras);

          MapObjectSyncAdapter.requestSync(GroupManager.this.mContext, true, true, false);
        }
        return null;
      }

      protected void onSuccess(Void results)
      {
        GroupManager.this.showGroupSelect(pCallback, pSelectedObjects, pTitle);
      }
    };
    this.mFetchTask.execute(new Void[0]);
  }

  /**
   * Pre-selects from the objects the caller already holds. With selection {o1, o2 in group A, o3
   * in group B}, where A holds {o1, o2} and B holds {o3, o4}, A is ticked as a whole group, B is
   * not, and all three objects are ticked individually.
   */
  private void showGroupSelect(final Callback pCallback, Set<MapObject> pSelectedObjects, int pTitle) {
    if (mGroupListAdapter != null) {
      mGroupListAdapter.reset();
      ImmutableListMultimap selectedGroups = Multimaps.index(pSelectedObjects, MapObject.GROUP_EXTRACTOR);
      selectObjectsInAdapter(selectedGroups);
      selectGroupsInAdapter(selectedGroups);
      GroupListView groupListView = GroupListView_.build(mContext);
      groupListView.setAdapter(mGroupListAdapter);
      // No dialog is shown once the Activity is finishing, and in that case the callback gets
      // neither success nor failed.
      if (!((Activity)mContext).isFinishing()) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setView(groupListView).setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            loadMissingObjects(pCallback);
            mDialog = null;
          }
          }).setNegativeButton(cancel, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            pCallback.failed("");
            GroupManager.this.mDialog = null;
          }
        });
        // -1 is the "no title" value passed by the two-argument fetchGroups.
        if (pTitle != -1) {
          builder.setTitle(pTitle);
        }
        mDialog = builder.create();
        this.mDialog.getWindow().setSoftInputMode(16);

        this.mDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
          public void onShow(DialogInterface dialog) {
            // Applies an empty filter 500 ms after the dialog shows, which fills the list once the
            // view is laid out.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
              public void run() {
                GroupManager.this.mGroupListAdapter.applyFilter("");
              }
            }
            , 500L);
          }
        });
        this.mDialog.show();
      }
    }
  }

  private void loadMissingObjects(Callback callback) {
    mGroupListAdapter.update();
    Set groups = mGroupListAdapter.getSelectedGroups();
    Set objects = mGroupListAdapter.getSelectedObjects();
    // Loads only the selected groups that have no selected object. With groups {A, B} ticked and
    // every ticked object in A, only B is loaded, and its objects are added to the ticked ones.
    Set missingGroups = Sets.difference(groups, Sets.newHashSet(Iterables.transform(objects, MapObject.GROUP_EXTRACTOR)));
    loadGroups(ImmutableSet.copyOf(missingGroups), objects, callback);
  }

  private void selectGroupsInAdapter(Multimap<ObjectGroup, MapObject> selectedGroups) {
    Set matchingGroups = Sets.newHashSet();
    for (ObjectGroup group : selectedGroups.keySet())
      if ((group.getObjects() != null) && (!group.getObjects().isEmpty()) && (Iterables.all(group.getObjects(), Predicates.in(selectedGroups.values()))))
      {
        matchingGroups.add(group);
      }
    mGroupListAdapter.getSelectedGroups().addAll(matchingGroups);
  }

  private void selectObjectsInAdapter(Multimap<ObjectGroup, MapObject> selectedGroups) {
    for (ObjectGroup group : selectedGroups.keySet())
      if (!"post-service-tasks".equals(group.source))
        mGroupListAdapter.addSelectedObjects(selectedGroups.get(group));
  }

  @Background
  void loadGroups(Set<ObjectGroup> pGroups, Set<MapObject> pObjects, final Callback pCallback)
  {
    // Posted to the main looper because this method runs on a background thread.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        pCallback.processStart();
      }
    });
    try {
      Set allObjects = Sets.newHashSet(pObjects);
      for (ObjectGroup group : pGroups) {
        // Each group's object list is replaced, not merged. If reading a group throws IOException,
        // it is logged and that group stays empty while the other groups still load.
        group.getObjects().clear();
        try {
          List objects = mObjectDataSource.getByGroup(group);
          group.getObjects().addAll(objects);
          allObjects.addAll(objects);
        } catch (IOException e) {
          Log.e("GroupManager", "Error fetching objects", e);
        }
      }
      callbackSuccess(pCallback, allObjects);
    } finally {
      // processStop is issued in finally, so the callback is told to stop even when loading throws
      // something other than IOException.
      callbackStop(pCallback);
    }
  }

  @UiThread
  void callbackSuccess(Callback pCallback, Set<MapObject> pObjects) {
    pCallback.success(pObjects);
  }

  @UiThread
  void callbackStop(Callback pCallback)
  {
    pCallback.processStop();
  }

  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Restricts groups to the logged-in user. When the adapter has a bounding box, it further
    // keeps only groups that own at least one of this user's objects inside that box, and results
    // are ordered by group id.
    StringBuilder selection = new StringBuilder(MapObjectGroupDao.Properties.UserId.columnName).append("=?");
    if (mGroupListAdapter.getBoundingBox() != null) {
      selection.append(" and ").append(MapObjectGroupDao.Properties.GroupId.columnName).append(" in (").append(" select distinct ").append(DBMapObjectDao.Properties.GroupId.columnName).append(" from ").append("DBMAP_OBJECT").append(" where ").append(DBMapObjectDao.Properties.UserId.columnName).append("=").append(mUserId).append(" and ").append(MapObjectDataSource.getBboxQuery(mGroupListAdapter.getBoundingBox())).append(")");
    }

    String[] selectionArgs = { mUserId };

    CursorLoader loader = new CursorLoader(mContext, MapObjectGroupContentProvider.CONTENT_URI, COLUMNS, selection.toString(), selectionArgs, MapObjectGroupDao.Properties.Id.columnName);

    return loader;
  }

  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Guards against a load finishing after close() has nulled the adapter.
    if (mGroupListAdapter != null)
      mGroupListAdapter.changeCursor(cursor);
  }

  public void onLoaderReset(Loader<Cursor> loader) {
    if (mGroupListAdapter != null)
      mGroupListAdapter.changeCursor(null);
  }

  public void setMode(int mode)
  {
    mGroupListAdapter.setMode(mode);
  }

  public void setBoundingBox(BoundingBoxE6 boundingBox) {
    mGroupListAdapter.setBoundingBox(boundingBox);
  }

  /**
   * processStart and processStop bracket work in progress, success receives the loaded objects,
   * and failed receives an empty message on Cancel.
   */
  public static abstract interface Callback
  {
    public abstract void processStart();

    public abstract void processStop();

    public abstract void success(Set<MapObject> paramSet);

    public abstract void failed(String paramString);
  }
}

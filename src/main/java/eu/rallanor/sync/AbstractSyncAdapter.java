package eu.rallanor.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.greenrobot.dao.AbstractDao;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.json.Json;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic sync adapter that mirrors a remote list into a local table, matching rows by their
 * remote integer id and detecting changes by comparing stored JSON text.
 */
public abstract class AbstractSyncAdapter<Remote, Local extends Syncable, 
	Dao extends AbstractDao<Local, Long>> 
	extends AbstractThreadedSyncAdapter {
	
  private static final String TAG = "AbstractSyncAdapter";

  private MapPostApplication mApp;
  private UserManager mUserManager;
  private MapPostDataLoader mLoader;
  private Dao mDao;

  protected ContentResolver mContentResolver;

  public AbstractSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mApp = MapPostApplication_.getInstance();
		mUserManager = UserManager_.getInstance_(context);
		mLoader = MapPostDataLoader_.getInstance_(context);
		mDao = getDao(mApp);
		mContentResolver = context.getContentResolver();
	}

  /**
   * Called by the Android system in response to a request to run the sync adapter. The work
   * required to read data from local stores, read data from the server, and update local
   * stores, is done here.
   *
   * Content provider insert/update/delete operations are collected and applied as one batch.
   *
   * @param account The account that initiated the sync request.
   * @param extras Bundle extras.
   * @param authority Content provider authority string.
   * @param provider Content provider client used to communicate with the local storage.
   * @param syncResult Object to write stats to.
   */
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
    
    // Without a logged-in user nothing is fetched and the sync is counted as neither success nor
    // failure.
    if (mUserManager.getLoggedInUser() == null) {
    	return;
    }

    Log.v(TAG, "Performing Sync " + getClass().getSimpleName());
  
    try {
    	List<Remote> remotes = getRemote(mLoader);
    	
    	Map<Integer, Local> idMap = buildLocalIDMap(mDao.queryBuilder().list());
    	// Starts as every local id; ids still present remotely are removed, so whatever remains is
    	// deleted locally.
    	Set<Integer> deletedSet = Sets.newHashSet(idMap.keySet());
    	
    	ObjectWriter writer = Json.writer();
    	ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
    	for (Remote remote : remotes) {
    		int mapPostId = getId(remote);
    		String json = writer.writeValueAsString(remote);
    		// Remote and local rows match only on this id; an id absent locally always becomes an
    		// insert.
    		if (idMap.containsKey(mapPostId)) {
    		  Local local = idMap.get(mapPostId);
    		  String jsonObject = local.getJsonObject();
    		  // Change detection is exact string comparison, so any difference in field order or
    		  // formatting of the written JSON counts as an update.
    		  if (!jsonObject.equals(json)) {
    		  	batch.add(buildUpdate(local, json));
    		  	syncResult.stats.numUpdates++;
    		  }
    		  deletedSet.remove(mapPostId);
    		} else {
    			batch.add(buildInsert(mapPostId, json));
    			syncResult.stats.numInserts++;
    		}
    	}
    	
    	// An empty remote list leaves every local id here, so the whole local table is deleted.
    	for (Integer id : deletedSet) {
    		batch.add(buildDelete(id));
    		syncResult.stats.numDeletes++;
    	}
    	
    	// All inserts, updates and deletes go out in one batch after the loop; nothing is written
    	// if fetching or serialising fails first.
    	applyBatch(batch);
    	
    } catch (Exception e) {
    	syncResult.stats.numIoExceptions++;
    	Log.e(TAG, "Error", e);
    }
  }
  
  
  
  public abstract Integer getId(Remote remote);
  
  protected abstract Dao getDao(MapPostApplication app);

  protected abstract List<Remote> getRemote(MapPostDataLoader loader) throws Exception;

	public abstract Map<Integer, Local> buildLocalIDMap(List<Local> localList);

	public abstract ContentProviderOperation buildDelete(Integer id);

	public abstract ContentProviderOperation buildInsert(Integer id, String json);

	public abstract ContentProviderOperation buildUpdate(Local local, String json);
	
	public abstract void applyBatch(ArrayList<ContentProviderOperation> batch) throws RemoteException, OperationApplicationException;
}

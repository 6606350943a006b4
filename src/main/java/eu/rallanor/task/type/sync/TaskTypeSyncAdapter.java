/*
 * Keeps the local task type table in step with the server by filling in the hooks of the abstract
 * sync adapter. It fetches the remote task types and indexes the local rows by type id. Remote and
 * local entries are matched on that id: getId reads it from a remote entry and ID_EXTRACTOR from a
 * local row. It builds content provider operations to update, insert or delete rows, and
 * applyBatch submits a list of them to the "eu.rallanor.taskType" authority. The static
 * requestSync methods ask the platform to run this sync for the first account.
 */
package eu.rallanor.task.type.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import eu.rallanor.MapPostApplication;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.DBTaskType;
import eu.rallanor.dao.DBTaskTypeContentProvider;
import eu.rallanor.dao.DBTaskTypeDao;
import eu.rallanor.sync.AbstractSyncAdapter;
import eu.rallanor.task.type.json.TaskType;
import eu.rallanor.task.type.json.TaskTypeJsonResponse;
import eu.rallanor.utils.MapPostDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskTypeSyncAdapter extends AbstractSyncAdapter<TaskType, DBTaskType, DBTaskTypeDao> {

	/**
	 * Maps a local row to its server type id, the same key that getId returns for remote entries.
	 */
	private final Function<DBTaskType, Integer> ID_EXTRACTOR = new Function<DBTaskType, Integer>() {
		@Override
		public Integer apply(DBTaskType local) {
			return local.getTypeId();
		}
	};

	public TaskTypeSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	protected DBTaskTypeDao getDao(MapPostApplication application) {
		return application.getDaoSession().getDBTaskTypeDao();
	}
	
	@Override
	protected List<TaskType> getRemote(final MapPostDataLoader dataLoader) throws Exception {
		final TaskTypeJsonResponse response = dataLoader.getTaskTypes();
		// A null or unsuccessful response gives an empty list rather than an exception.
		if(response != null && response.success) {
			return response.types;
		}
		return ImmutableList.of();
	}

	@Override
	public Map<Integer, DBTaskType> buildLocalIDMap(List<DBTaskType> localEntries) {
		// Maps.uniqueIndex throws IllegalArgumentException when two local rows share a type id,
		// and NullPointerException when a type id is null.
		return Maps.uniqueIndex(localEntries, ID_EXTRACTOR);
	}

	@Override
	public Integer getId(TaskType remote) {
		return remote.id;
	}

	@Override
	public ContentProviderOperation buildUpdate(DBTaskType local, String jsonString) {
		// Selects the row by its local primary key, not the type id, and rewrites only the JSON
		// column.
		return ContentProviderOperation.newUpdate(DBTaskTypeContentProvider.CONTENT_URI)
				.withValue(DBTaskTypeDao.Properties.JsonObject.columnName, jsonString)
				.withSelection(DBTaskTypeDao.Properties.Id.columnName+"=?", new String[]{String.valueOf(local.getId())}).build();
	}

	@Override
	public ContentProviderOperation buildInsert(Integer id, String jsonString) {
		return ContentProviderOperation.newInsert(DBTaskTypeContentProvider.CONTENT_URI)
		.withValue(DBTaskTypeDao.Properties.JsonObject.columnName, jsonString)
		.withValue(DBTaskTypeDao.Properties.TypeId.columnName, id).build();
	}

	@Override
	public ContentProviderOperation buildDelete(Integer id) {
		// withExpectedCount(1) makes the batch fail with OperationApplicationException unless
		// exactly one row with this type id is deleted.
		return ContentProviderOperation.newDelete(DBTaskTypeContentProvider.CONTENT_URI)
				.withSelection(DBTaskTypeDao.Properties.TypeId.columnName+"=?", new String[]{String.valueOf(id)})
				.withExpectedCount(1).build();
	}

	@Override
	public void applyBatch(ArrayList<ContentProviderOperation> operations)
			throws RemoteException, OperationApplicationException {
		mContentResolver.applyBatch("eu.rallanor.taskType", operations);
	}
	
	public static void requestSync(final Context context, Bundle params) {
		// The sync always targets the first account returned by the account manager.
		ContentResolver.requestSync(AccountManager_.getInstance_(context).getAccounts().get(0), "eu.rallanor.taskType", params);
	}

	public static void requestSync(final Context context) {		
		Bundle params = new Bundle();
		// The manual and expedited flags ask the platform to run the sync now, ignoring sync
		// settings and backoff.
		params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		requestSync(context, params);
	}

}

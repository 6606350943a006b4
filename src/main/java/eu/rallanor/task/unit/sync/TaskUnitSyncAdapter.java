/*
 * Synchronises the locally stored task units with the list fetched through MapPostDataLoader, as a
 * subclass of AbstractSyncAdapter that supplies the DAO, the remote list, an index of local rows,
 * and the content-provider operations for update, insert and delete. Remote and local items are
 * matched by the unit id, which both getId and ID_EXTRACTOR return. The operations are applied in
 * one batch against the eu.rallanor.taskUnit authority, the same string requestSync passes to the
 * platform, so the two must be changed together.
 */
package eu.rallanor.task.unit.sync;

import android.accounts.Account;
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
import eu.rallanor.dao.DBTaskUnit;
import eu.rallanor.dao.DBTaskUnitContentProvider;
import eu.rallanor.dao.DBTaskUnitDao;
import eu.rallanor.sync.AbstractSyncAdapter;
import eu.rallanor.task.unit.json.TaskUnit;
import eu.rallanor.task.unit.json.TaskUnitJsonResponse;
import eu.rallanor.utils.MapPostDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskUnitSyncAdapter extends
        AbstractSyncAdapter<TaskUnit, DBTaskUnit, DBTaskUnitDao> {

    public TaskUnitSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    protected DBTaskUnitDao getDao(MapPostApplication application) {
        return application.getDaoSession().getDBTaskUnitDao();
    }

    @Override
    protected List<TaskUnit> getRemote(MapPostDataLoader dataLoader) throws Exception {

        // A null response, or one whose success flag is false, yields an empty immutable list
        // instead of an error; only exceptions thrown by the loader itself propagate.
        TaskUnitJsonResponse response = dataLoader.getTaskUnits();
        if (response != null && response.success) {
            return response.units;
        }
        return ImmutableList.of();
    }

    @Override
    public Map<Integer, DBTaskUnit> buildLocalIDMap(List<DBTaskUnit> items) {
        // Guava's uniqueIndex throws IllegalArgumentException when two local rows share a unit id
        // and NullPointerException for a null unit id, so the local table must hold each unit
        // once.
        return Maps.uniqueIndex(items, ID_EXTRACTOR);
    }

    private final Function<DBTaskUnit, Integer> ID_EXTRACTOR = new Function<DBTaskUnit, Integer>() {
        @Override
        public Integer apply(DBTaskUnit zone) {
            return zone.getUnitId();
        }
    };

    @Override
    public Integer getId(TaskUnit obj) {
        return obj.id;
    }

    @Override
    public ContentProviderOperation buildUpdate(DBTaskUnit local, String json) {

        // Here the row is selected by its local primary key, while insert and delete address rows
        // by unit id; only the stored JSON column is rewritten.
        return ContentProviderOperation
                          .newUpdate(DBTaskUnitContentProvider.CONTENT_URI)
                          .withValue(DBTaskUnitDao.Properties.JsonObject.columnName, json)
                          .withSelection(DBTaskUnitDao.Properties.Id.columnName + "=?", new String[] { String.valueOf(local.getId()) })
                          .build();
    }

    @Override
    public ContentProviderOperation buildInsert(Integer id, String json) {
        return ContentProviderOperation
                .newInsert(DBTaskUnitContentProvider.CONTENT_URI)
                .withValue(DBTaskUnitDao.Properties.JsonObject.columnName, json)
                .withValue(DBTaskUnitDao.Properties.UnitId.columnName, id)
                .build();
    }

    @Override
    public ContentProviderOperation buildDelete(Integer id) {
        // withExpectedCount(1) makes the batch throw OperationApplicationException when the
        // selection removes no row or more than one.
        return ContentProviderOperation.newDelete(DBTaskUnitContentProvider.CONTENT_URI)
                                       .withSelection(DBTaskUnitDao.Properties.UnitId.columnName + "=?", new String[]{String.valueOf(id)})
                                       .withExpectedCount(1)
                                       .build();
    }

    @Override
    public void applyBatch(ArrayList<ContentProviderOperation> ops)
            throws RemoteException, OperationApplicationException {
        mContentResolver.applyBatch("eu.rallanor.taskUnit", ops);
    }

    public static void requestSync(Context context, Bundle rootBundle) {
        // Uses the first account only, so at least one account must exist or get(0) throws.
        Account account = AccountManager_
                .getInstance_(context).getAccounts().get(0);
        ContentResolver.requestSync(account, "eu.rallanor.taskUnit",
                rootBundle);
    }

    public static void requestSync(Context context) {
        Bundle bundle = new Bundle();
        // The manual and expedited flags ask the platform to run this sync now rather than on its
        // own schedule.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        requestSync(context, bundle);
    }

}

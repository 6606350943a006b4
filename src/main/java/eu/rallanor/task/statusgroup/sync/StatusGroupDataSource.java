/*
 * Reads one status group from the status group content provider and parses its stored JSON into a
 * StatusGroup.
 */
package eu.rallanor.task.statusgroup.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import eu.rallanor.dao.DBStatusGroupContentProvider;
import eu.rallanor.dao.DBStatusGroupDao;
import eu.rallanor.json.Json;
import eu.rallanor.task.data.StatusGroup;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class StatusGroupDataSource {

    private static final String TAG = "StatusGroupDataSource";

    @RootContext
    Context mContext;

    /**
     * Queries rows whose status group id matches and parses only the first one; no row, or JSON
     * that does not parse, gives null.
     */
    public StatusGroup get(Integer id) {

        Cursor cursor = mContext.getContentResolver().query(DBStatusGroupContentProvider.CONTENT_URI,
                new String[]{DBStatusGroupDao.Properties.JsonObject.columnName},
                DBStatusGroupDao.Properties.StatusGroupId.columnName + "=?",
                new String[]{String.valueOf(id)}, null);
        try {
            if (cursor.moveToNext()) {
                try {
                    return Json.reader(StatusGroup.class).readValue(cursor.getString(0));
                } catch ( IOException e ) {
                    Log.e(TAG, "Error", e);
                }
            }
        } finally {
            // The cursor is closed on every path, including after a return from inside the try.
            cursor.close();
        }
        return null;

    }

}

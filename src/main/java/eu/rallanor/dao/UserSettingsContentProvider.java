package eu.rallanor.dao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.greenrobot.dao.DaoLog;

import java.util.ArrayList;

/**
 * Exposes the USER_SETTINGS table through content URIs. The list URI "settings" matches
 * USERSETTINGS_DIR, and "settings/<number>" matches USERSETTINGS_ID.
 */
public class UserSettingsContentProvider extends ContentProvider {

    public static final String AUTHORITY = "eu.rallanor.settings";
    public static final String BASE_PATH = "settings";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;
    private static final int USERSETTINGS_DIR = 0;
    private static final int USERSETTINGS_ID = 1;
    private static final String TABLENAME = "USER_SETTINGS";
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Taken from the DAO so the provider uses the same key column name as the DAO.
     */
    private static final String PK = UserSettingsDao.Properties.UserId.columnName;

    /**
     * Must be set by the application before any provider call. Until then, every database access
     * throws IllegalStateException.
     */
    public static DaoSession daoSession;

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, USERSETTINGS_DIR);
        // "#" matches only numeric segments, so a non-numeric id gets NO_MATCH and is rejected by
        // the switch statements.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", USERSETTINGS_ID);
    }

    @Override
    public boolean onCreate() {
        DaoLog.d("Content Provider started: " + CONTENT_URI);
        return true;
    }

    protected SQLiteDatabase getDatabase() {
        if (daoSession == null) {
            throw new IllegalStateException("DaoSession must be set during content provider is active");
        }
        return daoSession.getDatabase();
    }

    /**
     * Runs all operations in one transaction, so one failure rolls back the whole batch. Later
     * operations can read earlier results through the shared array.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            int numOperations = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Only reached when no operation threw. Without it, endTransaction rolls back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        long id = 0;
        switch (uriType) {
            case USERSETTINGS_DIR:
                // SQLiteDatabase.insert returns -1 on failure, and that value would then appear in
                // the returned path.
                id = getDatabase().insert(TABLENAME, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The result is a full content URI such as "content://<authority>/settings/7".
        return Uri.parse(CONTENT_URI + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = getDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case USERSETTINGS_DIR:
                rowsDeleted = sqlDB.delete(TABLENAME, selection,
                        selectionArgs);
                break;
            case USERSETTINGS_ID:
                String id = uri.getLastPathSegment();
                // With no extra selection the id alone filters the rows, and selectionArgs are
                // dropped because nothing uses them.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(TABLENAME,
                            PK + "=?",
                            new String[]{id});
                } else {
                    // The caller's selection goes in parentheses, ANDed with the id, so it can only
                    // narrow the single-id match. Its placeholders come first, then the id.
                    rowsDeleted = sqlDB.delete(TABLENAME,
                            DatabaseUtils.concatenateWhere(selection, PK + "=?"),
                            DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id}));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = getDatabase();
        int rowsUpdated = 0;
        switch (uriType) {
            case USERSETTINGS_DIR:
                rowsUpdated = sqlDB.update(TABLENAME,
                        values,
                        selection,
                        selectionArgs);
                break;
            case USERSETTINGS_ID:
                String id = uri.getLastPathSegment();
                // Same id handling as delete: selectionArgs are used only when a caller selection
                // is present.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(TABLENAME,
                            values,
                            PK + "=?",
                            new String[]{id});
                } else {
                    rowsUpdated = sqlDB.update(TABLENAME,
                            values,
                            DatabaseUtils.concatenateWhere(selection, PK + "=?"),
                            DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{id}));
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case USERSETTINGS_DIR:
                queryBuilder.setTables(TABLENAME);
                break;
            case USERSETTINGS_ID:
                queryBuilder.setTables(TABLENAME);
                // The id condition is put in parentheses beside the caller's selection, so a
                // caller selection cannot widen the single-id match.
                selection = DatabaseUtils.concatenateWhere(selection, PK + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[]{uri.getLastPathSegment()});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = getDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Lets a cursor loader requery when notifyChange is sent for this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final String getType(Uri uri) {
        // The list URI gives the directory MIME type and the id URI gives the item type; any other
        // URI throws.
        switch (sURIMatcher.match(uri)) {
            case USERSETTINGS_DIR:
                return CONTENT_TYPE;
            case USERSETTINGS_ID:
                return CONTENT_ITEM_TYPE;
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }
}

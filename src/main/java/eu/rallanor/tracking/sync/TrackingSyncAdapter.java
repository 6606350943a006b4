/*
 * Sync adapter that uploads stored location rows to a server in batches. The constructor takes its
 * settings, user manager and DAO from application singletons. sync() opens one connection, then
 * keeps picking a user id from the table, loading up to 40 of that user's oldest rows, encoding
 * them into a single message and sending it. Rows are deleted only when the server answers 1.
 * Failures are counted in the SyncResult stats, and the connection is closed on every exit path.
 */
package eu.rallanor.tracking.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.dao.HexLocation;
import eu.rallanor.dao.HexLocationDao;
import eu.rallanor.dao.User;
import eu.rallanor.location.LocationUtils;
import eu.rallanor.managers.MapPostSettingsManager;
import eu.rallanor.managers.MapPostSettingsManager_;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.utils.Connection;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

public class TrackingSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "TrackingSyncAdapter";

    UserManager mUserManager;

    /**
     * Set during field initialisation, before the constructor body runs, which reads the DAO
     * session from it.
     */
    MapPostApplication mApplication = MapPostApplication_.getInstance();

    HexLocationDao mDao;

    MapPostSettingsManager mSettings;

    public TrackingSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mSettings = MapPostSettingsManager_.getInstance_(context);
        mUserManager = UserManager_.getInstance_(context);
        mDao = mApplication.getDaoSession().getHexLocationDao();
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient,
                              SyncResult syncResult) {
        Log.v(TAG, "Performing Tracking Data Sync");
        sync(syncResult);
    }

    @SneakyThrows
    void sync(SyncResult syncResult) {
        // Checking the count first avoids opening a connection when the table is empty.
        if(mDao.count() > 0) {
            Connection connection = null;
            try {
                Log.v(TAG, "Connecting: " + mSettings.get());
                connection = LocationUtils.getConnection(mSettings.get());
                // The loop ends when the table is empty, there is no user id, there is no
                // connection, or a send fails.
                while(mDao.count() > 0) {

                    // Picks a single user id value from the table. It can be NULL or empty for
                    // rows stored without one.
                    String sql = "select distinct " + HexLocationDao.Properties.UserIMEI.columnName
                            + " from HEX_LOCATION limit 1";
                    String userIMEI = "";
                    Cursor cursor = mDao.getDatabase().rawQuery(sql, null);
                    try {
                        if (cursor.moveToNext()) {
                            userIMEI = cursor.getString(0);
                        }
                    } finally {
                        cursor.close();
                    }
                    // storedIMEI keeps the raw column value to select matching rows. userIMEI may
                    // instead be the logged-in user's id, which goes into the encoded message.
                    final String storedIMEI = userIMEI;
                    if(Strings.isNullOrEmpty(userIMEI)) {
                        User user = mUserManager.getLoggedInUser();
                        if(user != null) {
                            userIMEI = String.valueOf(user.getUserId());
                        }
                    }


                    // This return still runs the finally block, so the connection is closed.
                    if(Strings.isNullOrEmpty(userIMEI)) return;

                    // Loads the batch of at most 40 rows for that stored id, oldest timestamp
                    // first. A NULL id needs isNull because SQL equality never matches NULL.
                    List<HexLocation> locationsToTransmit = mDao.queryBuilder()
                            .where(storedIMEI == null ? HexLocationDao.Properties.UserIMEI.isNull()
                                    : HexLocationDao.Properties.UserIMEI.eq(storedIMEI))
                            .limit(40).orderAsc(HexLocationDao.Properties.Timestamp).build().list();
                    int size = locationsToTransmit.size();

                    if(size > 0) {
                        // Lists.transform gives a lazy view, so LOCATION_EXTRACTOR runs as
                        // getEncodedMessage iterates the rows.
                        byte[] chunk = LocationUtils.getEncodedMessage(Lists.transform(locationsToTransmit, LOCATION_EXTRACTOR), userIMEI);
                        Log.v(TAG, "send HEX: length " + chunk.length);
                        if(connection != null) {
                            Log.v(TAG, "sending bytes");
                            int response = LocationUtils.sendData(connection, chunk);
                            Log.v(TAG, "answer " + response);
                            // An answer of 1 is treated as the acknowledgement. Any other answer
                            // stops the loop and leaves the rows in place to be sent on a later
                            // sync.
                            if(response == 1) {
                                try {
                                    // If deletion fails, the error is only logged, and the same
                                    // rows are picked up again by the next iteration.
                                    mDao.deleteInTx(locationsToTransmit.toArray(new HexLocation[0]));
                                    syncResult.stats.numDeletes += size;
                                    syncResult.stats.numEntries += size;
                                } catch (Exception e) {
                                    Log.e(TAG, "Error deleting rows from database", e);
                                }
                            } else {
                                Log.e(TAG, "Sync failed. Exiting...");
                                syncResult.stats.numIoExceptions++;
                                break;
                            }
                        } else {
                            Log.e(TAG, "No connection. Exiting...");
                            syncResult.stats.numIoExceptions++;
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
                syncResult.stats.numIoExceptions++;
            } finally {
                if (connection != null) {
                    try {
                        connection.closeConnection();
                    } catch (IOException e) {
                        // A failure to close is counted but not logged.
                        syncResult.stats.numIoExceptions++;
                    }
                }
            }
        } else {
            Log.v(TAG, "Nothing to sync");
        }
    }

    /**
     * pollFrequency is in seconds, as required by addPeriodicSync.
     */
    public static void requestPeriodicSync(final Account account, final long pollFrequency) {
        Log.v(TAG, "Rescheduling periodic sync: " + pollFrequency + " seconds");
        ContentResolver.addPeriodicSync(account,
                "eu.rallanor.tracking", new Bundle(), pollFrequency);
    }

    public static void requestSync(final Account account) {
        Log.v(TAG, "Requesting immediate sync");
        ContentResolver.requestSync(account, "eu.rallanor.tracking", new Bundle());
    }

    /**
     * Maps a stored row to its already-encoded location bytes.
     */
    private static final Function<HexLocation, byte[]> LOCATION_EXTRACTOR = new Function<HexLocation, byte[]>() {
        @Override
        public byte[] apply(HexLocation location) {
            return location.getLocation();
        }
    };
}

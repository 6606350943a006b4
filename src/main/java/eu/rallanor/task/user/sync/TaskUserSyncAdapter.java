/*
 * A sync adapter that mirrors the server's user list into the local task-user table through the
 * content provider. Each sync fetches the users and indexes the stored rows by user id. It then
 * queues an insert for each unknown id, an update for each known id whose serialized JSON differs,
 * and one delete for stored ids missing from the response. All of these are applied in a single
 * batch. Stored rows are read directly through the DAO, while writes go through the
 * ContentResolver; the static requestSync helpers ask the framework to schedule a sync for the
 * first account.
 */
package eu.rallanor.task.user.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.DBTaskUser;
import eu.rallanor.dao.DBTaskUserContentProvider;
import eu.rallanor.dao.DBTaskUserDao;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.UserJsonResponse;
import eu.rallanor.managers.UserManager;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.user.User;
import eu.rallanor.utils.MapPostDataLoader;
import eu.rallanor.utils.MapPostDataLoader_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskUserSyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * This is the key function for Maps.uniqueIndex. Two stored rows with the same user id make
	 * uniqueIndex throw, and the generic catch below counts that as an IO exception.
	 */
	private static final Function<DBTaskUser, Integer> USER_ID_EXTRACTOR = new Function<DBTaskUser, Integer>() {

		@Override
		public Integer apply(final DBTaskUser input) {
			return input.getUserId();
		}

	};

	private MapPostDataLoader mLoader;
	private ContentResolver mContentResolver;
	private MapPostApplication mApp;
	private DBTaskUserDao mDao;
	private UserManager mUserManager;

	private static final String TAG = "TaskUserSyncAdapter";

	public TaskUserSyncAdapter(final Context context, final boolean autoInitialize) {
		super(context, autoInitialize);
		mLoader = MapPostDataLoader_.getInstance_(context);
		mUserManager = UserManager_.getInstance_(context);
		mApp = MapPostApplication_.getInstance();
		mDao = mApp.getDaoSession().getDBTaskUserDao();
		mContentResolver = context.getContentResolver();
	}

	@Override
	public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider,
			final SyncResult syncResult) {

		// No sync runs without a logged-in user; the method returns without touching the sync
		// stats.
		if (mUserManager.getLoggedInUser() == null) {
			return;
		}

		Log.v(TAG, "Performing Sync TaskUser");

		try {
			final UserJsonResponse response = mLoader.getUsers();

			// A missing or unsuccessful response leaves the table unchanged and records no error.
			if (response == null || !response.success) {
				return;
			}

			final List<DBTaskUser> users = mDao.queryBuilder().list();

			final Map<Integer, DBTaskUser> usersMap = Maps.uniqueIndex(users, USER_ID_EXTRACTOR);
			// This starts as every stored id, and each id seen in the response is removed, so what
			// is left are the rows to delete. For example, stored {1,2,3} and response {2,3,4}
			// leave {1}.
			final Set<Integer> newUserIds = Sets.newHashSet(usersMap.keySet());

			final ObjectWriter writer = Json.writer();

			final ArrayList<ContentProviderOperation> operations = Lists.newArrayList();

			for (final User user : response.users) {

				final Integer userId = user.id;

				// The serialized user is stored as the JSON column and is also compared with the
				// stored JSON to detect changes.
				final String json = writer.writeValueAsString(user);

				if (!usersMap.containsKey(userId)) {
					operations.add(ContentProviderOperation.newInsert(DBTaskUserContentProvider.CONTENT_URI)
							.withValue(DBTaskUserDao.Properties.UserId.columnName, user.id)
							.withValue(DBTaskUserDao.Properties.Email.columnName, user.email)
							.withValue(DBTaskUserDao.Properties.IsDevUser.columnName, user.isDevUser)
							.withValue(DBTaskUserDao.Properties.Username.columnName, user.username)
							.withValue(DBTaskUserDao.Properties.Name.columnName, user.name)
							.withValue(DBTaskUserDao.Properties.JsonObject.columnName, json).build());
					syncResult.stats.numInserts++;
				} else {

					final DBTaskUser dbUser = usersMap.get(userId);
					// An update is queued only when the JSON differs, so an unchanged user
					// produces no operation. The update selects the row by its primary key, not by
					// the user id.
					if (!dbUser.getJsonObject().equals(json)) {

						operations.add(ContentProviderOperation.newUpdate(DBTaskUserContentProvider.CONTENT_URI)
								.withValue(DBTaskUserDao.Properties.Email.columnName, user.email)
								.withValue(DBTaskUserDao.Properties.IsDevUser.columnName, user.isDevUser)
								.withValue(DBTaskUserDao.Properties.Username.columnName, user.username)
								.withValue(DBTaskUserDao.Properties.Name.columnName, user.name)
								.withValue(DBTaskUserDao.Properties.JsonObject.columnName, json)
								.withSelection(DBTaskUserDao.Properties.Id.columnName + "=?", new String[] { String.valueOf(dbUser.getId()) })
								.build());
						syncResult.stats.numUpdates++;
					}
					newUserIds.remove(userId);
				}
			}

			if (!newUserIds.isEmpty()) {
				// one placeholder per removed user id
				final String[] removedIds = new String[newUserIds.size()];
				int index = 0;
				for (final Integer removedId : newUserIds) {
					removedIds[index++] = String.valueOf(removedId);
				}
				// A single delete uses an IN clause with one placeholder per id. For example, ids
				// {1,7} give "in (?,?)" with args "1" and "7". The stats count it as one delete
				// however many rows it removes.
				operations.add(ContentProviderOperation
						.newDelete(DBTaskUserContentProvider.CONTENT_URI)
						.withSelection(DBTaskUserDao.Properties.UserId.columnName + " in ("
								+ Joiner.on(",").join(Collections.nCopies(removedIds.length, "?")) + ") ",
								removedIds).build());
				syncResult.stats.numDeletes++;
			}

			// All queued operations go in one batch under the task-user authority, the same
			// authority requestSync uses.
			mContentResolver.applyBatch("eu.rallanor.taskUser", operations);

		} catch (final IOException ex) {

			// SPECIAL HANDLING FOR ACCESS_DENIED
			final String message = ex.getMessage();
			// An access-denied failure clears the whole user table. Other IO errors, including
			// one with no message, are logged and counted in the sync stats.
			if (message != null && message.contains("ACCESS_DENIED")) {
				mContentResolver.delete(DBTaskUserContentProvider.CONTENT_URI, "", new String[] {});
			} else {
				syncResult.stats.numIoExceptions++;
				Log.e(TAG, "Error fetching users", ex);
			}
		} catch (final Exception ex) {
			// Other failures are counted like IO errors, for example RemoteException or
			// OperationApplicationException from applyBatch, or a runtime exception.
			syncResult.stats.numIoExceptions++;
			Log.e(TAG, "Error fetching users", ex);
		}
	}

	public static void requestSync(final Context context, final Bundle bundle) {
		final List<Account> accounts = AccountManager_.getInstance_(context).getAccounts();
		// Uses the first account from the app's account manager; an empty account list makes
		// get(0) throw.
		ContentResolver.requestSync(accounts.get(0), "eu.rallanor.taskUser", bundle);
	}

	public static void requestSync(final Context context) {
		final Bundle settingsBundle = new Bundle();
		// The manual and expedited extras ask the framework to run this sync now instead of
		// waiting for its schedule.
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		requestSync(context, settingsBundle);
	}
}

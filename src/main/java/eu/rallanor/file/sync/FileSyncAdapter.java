/*
 * Uploads and deletes locally recorded files against a remote file store during an Android sync
 * pass. onPerformSync loads every DBFile row and groups the rows by referrer and then by referrer
 * id. For each group, build derives a hash, an add key and a delete key from the first row, either
 * reusing a stored hash or requesting a new upload id. Rows flagged deleted are removed remotely
 * with retry counting; the rest are uploaded together, their signature keys are written back
 * through FileManager, their rows are removed, and their contents are copied into the file cache.
 * Local copies of uploaded files are deleted only after all groups are done.
 */
package eu.rallanor.file.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostApplication_;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.dao.DBFile;
import eu.rallanor.dao.DBFileDao;
import eu.rallanor.dao.DaoSession;
import eu.rallanor.dao.User;
import eu.rallanor.dao.UserDao;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.json.response.GetUploadIDJsonResponse;
import eu.rallanor.json.response.GetUploadKeysJsonResponse;
import eu.rallanor.managers.FileCacheManager;
import eu.rallanor.managers.FileCacheManager_;
import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.FileManager_;
import eu.rallanor.user.settings.UserSettingsManager;
import eu.rallanor.user.settings.UserSettingsManager_;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.FileLoader_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Performs file synchronization (upload, delete) to server
 * 
 */
public class FileSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "FileSyncAdapter";
	/**
	 * Deletes are attempted while the retry count is at most this value, so a row starting at 0
	 * gets 11 attempts before it is dropped without a remote delete.
	 */
	private static final int MAX_RETRIES = 10;

	/**
	 * Key functions for Multimaps.index and Lists.transform: they group rows by referrer and by
	 * referrer id, and map rows to their paths.
	 */
	private static final Function<DBFile, String> REFERRER_EXTRACTOR = new Function<DBFile, String>() {
		@Override
		public String apply(final DBFile input) {
			return input.getReferrer();
		}
	};
	private static final Function<DBFile, Long> REFERRER_ID_EXTRACTOR = new Function<DBFile, Long>() {
		@Override
		public Long apply(final DBFile input) {
			return input.getReferrerId();
		}
	};
	private static final Function<DBFile, String> PATH_EXTRACTOR = new Function<DBFile, String>() {
		@Override
		public String apply(final DBFile input) {
			return input.getPath();
		}
	};
    /**
     * Every collaborator is fetched once in the constructor and shared by all sync passes this
     * adapter runs.
     */
    private final FileLoader mLoader;
    private final MapPostApplication mApp;
    private final DBFileDao mDao;
    private final UserDao mUserDao;
    private final UserSettingsManager mSettingsManager;
    private final FileManager mFileManager;
    private final FileCacheManager mCacheManager;

    public FileSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mLoader = FileLoader_.getInstance_(context);

        mApp = MapPostApplication_.getInstance();

        final DaoSession daoSession = mApp.getDaoSession();

        mDao = daoSession.getDBFileDao();
        mUserDao = daoSession.getUserDao();

        mSettingsManager = UserSettingsManager_.getInstance_(context);
        mFileManager = FileManager_.getInstance_(context);
        mCacheManager = FileCacheManager_.getInstance_(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {
        Log.v(TAG, "Syncing Files");

        final List<String> uploadedFiles = new ArrayList<String>();

		// Multimaps.index rejects null keys, so a row with a null referrer throws here, before any
		// per-group try, and ends the pass.
		final Multimap<String, DBFile> dbFiles = Multimaps.index(
				mDao.loadAll(), REFERRER_EXTRACTOR);

		for (final String referrer : dbFiles.keySet()) {
			// Multiple referrer IDs
			final Multimap<Long, DBFile> referrerIdsFiles = Multimaps.index(
					dbFiles.get(referrer), REFERRER_ID_EXTRACTOR);
			for (final Long referrerId : referrerIdsFiles.keySet()) {
				// Holds every row of the group, both deleted and pending; index only creates keys
				// that have rows, so get(0) always finds one.
				final List<DBFile> filesToDelete = ImmutableList
						.copyOf(referrerIdsFiles.get(referrerId));
				// The first row alone supplies the user id, the stored hash and the picture-width
				// settings for the whole group.
				final DBFile f = filesToDelete.get(0);
        		try {
					// If no user matches, build still returns an object, with its hash and keys
					// left null.
					final UploadFileInfo uploadFileInfo = build(f);

					if (uploadFileInfo != null) {
						final List<DBFile> toDelete = new ArrayList<DBFile>();
						final List<DBFile> toUpload = new ArrayList<DBFile>();
						for (final DBFile f2 : filesToDelete) {
							if (f2.getDeleted()) {
								toDelete.add(f2);
							} else {
								toUpload.add(f2);
							}
						}

						for (final DBFile f2 : toDelete) {
	                        try {
								// A row at retries 10 still gets one more attempt; at 11 its row
								// is deleted locally and the server is not contacted.
								if (f2.getRetries() <= MAX_RETRIES) {
									// A false result, including a path from which no hash can be
									// extracted, increments the retry count instead of removing
									// the row.
									if (deleteFile(f2.getPath(), uploadFileInfo)) {
										mDao.deleteInTx(f2);
									} else {
										f2.setRetries(f2.getRetries() + 1);
										mDao.update(f2);
									}
								} else {
									mDao.deleteInTx(f2);
								}
	                        } catch (final IOException e) {
	                            // An IOException leaves the row and its retry count unchanged, so
	                            // the row is tried again next pass without using up a retry.
	                            Log.e(TAG, "Error deleting files", e);
	                        }
						}

						if (!toUpload.isEmpty()) {
		                    try {
		                    	// Lists.transform gives a view in the same order as toUpload,
		                    	// which the index pairing below relies on.
		                    	final List<String> paths = Lists.transform(toUpload, PATH_EXTRACTOR);
		                    	final List<String> signatureFileKeys = mLoader.uploadPictures(uploadFileInfo.mHash, uploadFileInfo.mAddKey,
		                        		paths, mSettingsManager.getSettings(f.getUserId().toString()).userSettings.programSettings.pictureWidth);
		
		                        // Results are used only when exactly one key comes back per path;
		                        // with 3 paths and 2 keys nothing is recorded and the rows stay
		                        // for the next pass.
		                        if (paths.size() == signatureFileKeys.size()) {
		                        	uploadedFiles.addAll(paths);
		                            // Each key is matched to a row by position, so key i belongs
		                            // to toUpload.get(i).
		                            updateTaskSingnatureAttribute(toUpload, signatureFileKeys);
		                            mDao.deleteInTx(toUpload);
		                            // The paths are already in uploadedFiles, so the local files
		                            // are deleted at the end of the pass even if this caching step
		                            // throws.
		                            moveUploadedFilesToCache(uploadFileInfo, paths);
		                        }
		                    } catch (final IOException e) {
		                        Log.e(TAG, "Error uploading pictures", e);
		                    }
						}
						
                        // Runs whether or not the deletes and uploads above succeeded, passing the
                        // group's first row together with its hash and add key to FileManager.
                        mFileManager.setHash(f, uploadFileInfo.mHash, uploadFileInfo.mAddKey);
					}
        		} catch (final Exception e) {
        			// Catch everything so one failing group does not stop syncing the others
        			Log.e(TAG, "Error syncing files", e);
        		}
			}
		}

        // Delete local copies of the successfully uploaded files
        for (String filePath : uploadedFiles) {
            try {
                // File.delete returns false instead of throwing for a missing file; that result is
                // ignored.
                new File(filePath).delete();
            } catch (Throwable e) {
                Log.e(TAG, "Error deleting file: " + filePath, e);
            }
        }
	}

	/**
	 * Pairs each row with the signature key at the same index; the caller has already checked that
	 * both lists have the same size.
	 */
	private void updateTaskSingnatureAttribute(final List<DBFile> files,
			List<String> signatureFileKeys) {
		final int count = files.size();
        for (int i = 0; i < count; i++) {
        	final DBFile file = files.get(i);
        	mFileManager.setTaskSignatureHash(file, signatureFileKeys.get(i));
        }
	}

    /**
     * Fetches the server's hash list for the upload hash and stores each local file in the cache
     * under the download URL built from its matched hash.
     */
    void moveUploadedFilesToCache(UploadFileInfo fileInfo, List<String> files) throws IOException, FileNotFoundException {
        List<FileInfoJsonResponse> uploadHashes = mLoader.getUploadHashes(fileInfo.mHash);

        if (uploadHashes != null) {
            // Reversed hashes are matched against the files from the last one
            Collections.reverse(uploadHashes);

            // i walks the reversed hashes forward while j walks the files backward: with hashes
            // h0..h4 and 3 files, files[2] gets h4, files[1] gets h3 and files[0] gets h2; fewer
            // hashes than files makes get throw.
            for (int i = 0, j = files.size() - 1; j >= 0; i++, j--) {
                FileInfoJsonResponse fileInfo2 = uploadHashes.get(i);
                String url = FileLoader.makeDownloadUrl(fileInfo2.hash);
                mCacheManager.put(url, new FileInputStream(files.get(j)));
            }
        }
    }

	/**
	 * Only a path from which FileManager extracts a non-empty hash is deleted remotely; otherwise
	 * false is returned and counted as a failed attempt.
	 */
	private boolean deleteFile(final String file, final UploadFileInfo syncResultObject) throws IOException {
    	final String fileHash = FileManager.extractFileHash(file);
    	if (!Strings.isNullOrEmpty(fileHash)) {
            return mLoader.deleteFile(fileHash, syncResultObject.mDeleteKey, false);
    	}
    	
		return false;
	}

	/**
	 * Looks up the row's user; a stored hash leads to a request for fresh add and delete keys
	 * only, while a missing hash leads to a request for a new upload id that also supplies the
	 * keys.
	 */
	private UploadFileInfo build(final DBFile file) throws IOException {
        final UploadFileInfo mSyncResultObject = new UploadFileInfo();
        String addKey = "";
        String deleteKey = "";

        final User user = mUserDao.queryBuilder().where(UserDao.Properties.UserId.eq(file.getUserId())).unique();
        
        if (user != null) {
        	String uploadHash = mFileManager.getHash(file);
        	if (Strings.isNullOrEmpty(uploadHash)) {
        		try {
        			final GetUploadIDJsonResponse uploadKeysJsonResponse = mLoader.getUploadID(user.getFUser(), user.getFPassword());
        			if (uploadKeysJsonResponse != null) {
        				uploadHash = uploadKeysJsonResponse.hash;
        				addKey = uploadKeysJsonResponse.addKey;
        				deleteKey = uploadKeysJsonResponse.deleteKey;
        			}
        		} catch (IOException e1) {
        			Log.e(TAG, "Error fetching upload ID", e1);
        		}
        	} else {
        		try {
            		final GetUploadKeysJsonResponse uploadKeysJsonResponse = mLoader.getUploadKeys(uploadHash, user.getFUser(), user.getFPassword());

            		if (uploadKeysJsonResponse != null) {
                		addKey = uploadKeysJsonResponse.addKey;
                		deleteKey = uploadKeysJsonResponse.deleteKey;
            		}
                } catch (IOException e1) {
                    Log.e(TAG, "Error fetching upload keys", e1);
                }
        	}

            mSyncResultObject.mHash = uploadHash;
            mSyncResultObject.mAddKey = addKey;
            mSyncResultObject.mDeleteKey = deleteKey;
        }
        
        return mSyncResultObject;
	}

    /**
     * The manual and expedited flags ask the system to run this sync soon instead of waiting for
     * its regular schedule.
     */
    public static void requestSync(Context context) {
        // Pass the settings flags by inserting them in a bundle
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        requestSync(context, settingsBundle);
    }

    private static void requestSync(final Context context, final Bundle settingsBundle) {
        // Only the first account is used; with no account the request is skipped.
        if (!AccountManager_.getInstance_(context).getAccounts().isEmpty()) {
            ContentResolver.requestSync(AccountManager_.getInstance_(context).getAccounts().get(0), "eu.rallanor.file", settingsBundle);
        }
    }

    /**
     * Mutable holder for one group's credentials; build fills it and onPerformSync reads it, and
     * its fields stay null when no user was found.
     */
    private final static class UploadFileInfo {
        private String mHash;

        private String mAddKey;

        private String mDeleteKey;
    }

}

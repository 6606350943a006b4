/*
 * Stores images picked for tasks, new objects and map objects as content-addressed JPEG copies
 * under a download directory, records each copy as a database row keyed by referrer name and id,
 * and schedules a file sync after every change. The add and remove paths derive the referrer pair
 * from a domain object with two visitors. They re-encode the image, hash the bytes with Adler32
 * and then write or delete the file and its rows. The load methods serve images from the file
 * cache or fetch them through Picasso or OkHttp. Other visitors reload an entity from its referrer
 * pair to read or set its upload hash. init must run before any other call, since it sets the
 * directory path, the DAO and the content resolver.
 */
package eu.rallanor.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import eu.rallanor.MapPostApplication;
import eu.rallanor.MapPostPref_;
import eu.rallanor.dao.DBFile;
import eu.rallanor.dao.DBFileContentProvider;
import eu.rallanor.dao.DBFileDao;
import eu.rallanor.dao.DBFileDao.Properties;
import eu.rallanor.dao.User;
import eu.rallanor.data.ObjectGroup;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.file.sync.FileSyncAdapter;
import eu.rallanor.file.visitor.FileManagerVisitable;
import eu.rallanor.file.visitor.FileManagerVisitor;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.objects.MapObjectDataSource;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.data.Task;
import eu.rallanor.utils.FileLoader;
import eu.rallanor.utils.MapPostDataLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import okhttp3.Request;
import okhttp3.Response;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

@EBean(scope = EBean.Scope.Singleton)
public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * Used both as the background task id of requestSync and as the id cancelled in sync, so the
     * two must stay equal for the debounce to work.
     */
    private static final String SYNC_THREAD_ID = "FILE_SYNC";

    @App
    MapPostApplication mApp;

    @Pref
    MapPostPref_ mPrefs;

    @Bean
    FileCacheManager mCacheManager;

    @Bean
    FileLoader mLoader;

    @Bean
    MapObjectDataSource mObjectDataSource;

    @Bean
    MapPostDataLoader mDataLoader;

    @Bean
    TaskDataSource mTaskDataSource;


    @Bean
    UserManager mUserManager;

    @Bean
    PdfManager mPdfManager;

    Context mContext;

    private static final String FILE_STORE = "store";

    private ContentResolver mContentResolver;

    /**
     * Built in init as external storage root, then the download_path preference, then separator
     * and "store". No separator is inserted before the preference value, so a root "/sdcard" and a
     * preference "/maps" give "/sdcard/maps/store".
     */
    String mDownloadPath;

    DBFileDao mDao;

    /**
     * One checksum instance is shared by every call to getImageHash, so each call holds its lock.
     * Reset, update and read must stay together.
     */
    private final Adler32 mHasher = new Adler32();

    /**
     * Runs after injection, when mContext is already set by the constructor and the app bean is
     * available for its DAO session.
     */
    @AfterInject
    void init() {
        mContentResolver = mContext.getContentResolver();
        mDownloadPath = new StringBuilder(Environment.getExternalStorageDirectory()
                .getAbsolutePath()).append(mPrefs.download_path().get())
                .append(File.separator).append(FILE_STORE).toString();

        mDao = mApp.getDaoSession().getDBFileDao();
    }

    public FileManager(Context context) {
        // Keeping the application context means the singleton holds no reference to an activity.
        mContext = context.getApplicationContext();
    }

    public void load(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    /**
     * A cache hit uses the cached bitmap. Otherwise Picasso's blocking get decodes the URL, which
     * is allowed here because the method runs on a background thread. Any failure is logged, and
     * the view and progress bar are left as they were.
     */
    @Background
    public void load(String url, ImageView imageView, ProgressBar progress) {

        Bitmap bitmap = null;

        try {
            if (mCacheManager.contains(url)) {

                bitmap = mCacheManager.getBitmap(url).getBitmap();

            } else {

                if (!url.contains("://")) {

                    url = "file://" + url;
                }

                bitmap = Picasso.with(imageView.getContext()).load(url).get();

                // Only plain http URLs are cached. https and file URLs are decoded again on every
                // call.
                if (url.startsWith("http://")) {

                    try {

                        addToCache(url, bitmap);

                    } catch (Exception e) {

                        Log.e(TAG, "Error adding image to cache", e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error loading image", e);
        }

        if (bitmap != null) {

            setBitmap(bitmap, imageView, progress);
        }
    }

    /**
     * A cache hit hands over the cached stream. Otherwise a synchronous OkHttp call fetches the
     * body. On an IOException the callback is never called, so the caller gets no signal of
     * failure.
     */
    @Background
    public void load(String url, LoadCallback callback) {

        try {
            if (mCacheManager.contains(url)) {

                setInputStream(callback, mCacheManager.getInputStream(url).getInputStream());

            } else {

                // The response body is read into memory and handed to the cache first, then
                // rewound so the callback sees the whole stream.
                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = mDataLoader.getClient().newCall(request).execute();

                // A ByteArrayInputStream has its mark at position 0, which lets the reset below
                // rewind it after the cache has read it to the end.
                InputStream inputStream = new ByteArrayInputStream(response.body().bytes());

                try {

                    mCacheManager.put(url, inputStream);

                } catch (IOException e) {

                    Log.e(TAG, "Error caching stream", e);
                }

                inputStream.reset();

                setInputStream(callback, inputStream);
            }
        } catch (IOException e) {

            Log.e(TAG, "Error loading image", e);
        }
    }

    /**
     * Runs on the caller's thread. Unlike the callback form, a cache write failure here is thrown.
     * The bytes come from getImageAsByteArray, so for a URL that is not cached they are a
     * re-encoded JPEG, not the original download.
     */
    public InputStream load(String url) throws IOException {

        InputStream inputStream;

        if (mCacheManager.contains(url)) {

            inputStream = (mCacheManager.getInputStream(url)).getInputStream();

        } else {

            byte[] bytes = getImageAsByteArray(url);

            inputStream = new ByteArrayInputStream(bytes);

            mCacheManager.put(url, inputStream);

            inputStream.reset();
        }

        return inputStream;
    }

    @UiThread
    void setInputStream(LoadCallback callback, InputStream inputStream) {

        callback.loaded(inputStream);
    }

    @UiThread
    void setBitmap(Bitmap bitmap, ImageView imageView, ProgressBar progress) {

        imageView.setImageBitmap(bitmap);
        imageView.invalidate();

        if (progress != null) {

            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Compresses the bitmap at JPEG quality 100 into a temp file, then reopens that file as a
     * stream for the cache. Closer closes both streams before the finally block deletes the temp
     * file. rethrow keeps an IOException's type and wraps other throwables.
     */
    private void addToCache(String url, Bitmap bitmap) throws IOException {

        Closer closer = Closer.create();
        File tempFile = null;

        try {
            tempFile = File.createTempFile("image", ".tmp");
            OutputStream os = closer.register(new BufferedOutputStream(new FileOutputStream(tempFile)));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            // Flushing pushes the buffered bytes to disk before the same file is reopened for
            // reading.
            os.flush();

            InputStream is = closer.register(new BufferedInputStream(new FileInputStream(tempFile)));
            mCacheManager.put(url, is);
        } catch (Throwable e) {
            throw closer.rethrow(e);
        } finally {

            closer.close();

            if (tempFile != null) {

                tempFile.delete();
            }
        }
    }

    /**
     * mkdirs also creates missing parent directories. Its result is ignored, so a failure shows up
     * only when Files.write fails later.
     */
    private void checkDirectory() {

        File directory = new File(mDownloadPath);

        if (!directory.exists()) {

            directory.mkdirs();
        }
    }

    /**
     * The two visitors turn the object into a referrer name and id. A UserMessage yields "Message"
     * with a null id.
     */
    public void add(FileManagerVisitable visitable, String filePath) {

        GetReferrerVisitor referrerVisitor = new GetReferrerVisitor();
        GetReferrerIdVisitor referrerIdVisitor = new GetReferrerIdVisitor();

        visitable.accept(referrerVisitor);
        visitable.accept(referrerIdVisitor);

        add(filePath, referrerVisitor.mReferrer, referrerIdVisitor.mReferrerId);
    }

    /**
     * Does nothing, not even a sync, when no user is logged in. The stored name is the hash of the
     * re-encoded bytes, so identical images share one file. A new row is still inserted on every
     * call, even for a hash that already exists. The finally block requests a sync even after an
     * IOException.
     */
    @Background
    void add(String filePath, String referrer, Long referrerId) {

        checkDirectory();

        User user = mUserManager.getLoggedInUser();

        if (user != null) {

            try {
                byte[] bytes = getImageAsByteArray(filePath);
                String hash = getImageHash(bytes);
                File imageFile = getFile(hash);

                // An existing file with this hash already holds the same bytes, so it is reused
                // instead of rewritten.
                if (!imageFile.exists()) {
                    Files.write(bytes, imageFile);
                }

                DBFile dbFile = new DBFile();
                dbFile.setAdler32Hash(hash);
                dbFile.setOriginalPath(filePath);
                dbFile.setPath(imageFile.getAbsolutePath());
                dbFile.setReferrer(referrer);
                dbFile.setReferrerId(referrerId);
                dbFile.setUserId(user.getUserId());
                dbFile.setDeleted(false);
                mDao.insert(dbFile);

            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            } finally {
                sync();
            }
        }
    }

    /**
     * These referrer strings must match the case labels in getVisitable and the "Task" check in
     * setTaskSignatureHash, since rows are matched back to entities by them.
     */
    private static final class GetReferrerVisitor implements FileManagerVisitor {

        private String mReferrer;

        @Override
        public void visit(Task task) {

            mReferrer = "Task";
        }

        @Override
        public void visit(ObjectNew objNew) {

            mReferrer = "ObjectNew";
        }

        @Override
        public void visit(MapObject mapObject) {

            mReferrer = "Object";
        }

        @Override
        public void visit(UserMessage userMessage) {

            mReferrer = "Message";
        }

    }

    /**
     * Task and MapObject give their local id and ObjectNew its ID as a long. UserMessage leaves
     * the id null.
     */
    private static final class GetReferrerIdVisitor implements FileManagerVisitor {

        private Long mReferrerId;

        @Override
        public void visit(Task task) {

            mReferrerId = task.localId;
        }

        @Override
        public void visit(ObjectNew objNew) {

            mReferrerId = objNew.ID.longValue();
        }

        @Override
        public void visit(MapObject mapObject) {

            mReferrerId = mapObject.localId;
        }

        @Override
        public void visit(UserMessage userMessage) {
        }
    }

    byte[] getImageAsByteArray(String url) throws IOException {

        byte[] bytes = null;

        if (!Strings.isNullOrEmpty(url)) {

            if (url.contains("http://") && mCacheManager.contains(url)) {

                Closer closer = Closer.create();
                ByteArrayOutputStream outputStream = closer.register(new ByteArrayOutputStream());
                InputStream inputStream = closer.register(mCacheManager.getInputStream(url).getInputStream());
                ByteStreams.copy(inputStream, outputStream);
                bytes = outputStream.toByteArray();
                closer.close();
            }

            if (bytes == null) {

                if (!url.contains("://")) {

                    url = Uri.parse("file://" + url).toString();
                }

                Closer closer = Closer.create();
                try {

                    // NO_CACHE makes Picasso skip its memory-cache lookup, so a fresh decode comes
                    // from the source.
                    Bitmap bitmap = Picasso.with(mContext).load(url).memoryPolicy(MemoryPolicy.NO_CACHE).get();

                    ByteArrayOutputStream outputStream = closer.register(new ByteArrayOutputStream());

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

                    // Recycling frees the pixel memory once the JPEG bytes are written. The bitmap
                    // cannot be drawn after this.
                    bitmap.recycle();

                    outputStream.flush();

                    bytes = outputStream.toByteArray();

                } catch (Throwable e) {
                    throw closer.rethrow(e);
                } finally {

                    closer.close();
                }
            }
        }

        return bytes;
    }

    /**
     * A hash "1a2b" maps to mDownloadPath + "/1a2b.jpg". add and remove both rely on this same
     * naming to find a stored copy.
     */
    File getFile(String hash) {

        return new File(new StringBuilder(mDownloadPath)
                .append(File.separator).append(hash).append(".jpg").toString());
    }

    /**
     * Long.toHexString drops leading zeros, so a value of 0x0000001f gives "1f". Adler32 of an
     * empty array is 1, giving "1".
     */
    String getImageHash(byte[] bytes) {

        synchronized (mHasher) {

            mHasher.reset();

            mHasher.update(bytes);

            return Long.toHexString(mHasher.getValue());
        }
    }

    /**
     * GetHashVisitor reads the upload hash an entity already holds. For a MapObject that is
     * imgUrl, for ObjectNew and Task their upload hash. A UserMessage leaves the default empty
     * string.
     */
    private interface Visitors {

        final class GetHashVisitor implements FileManagerVisitor {
            private String mHash = "";

            @Override
            public void visit(MapObject mp) {

                mHash = mp.imgUrl;
            }

            @Override
            public void visit(ObjectNew objNew) {

                mHash = objNew.UploadHash;

            }

            @Override
            public void visit(UserMessage userMessage) {
            }

            @Override
            public void visit(Task task) {

                mHash = task.getUploadHash();
            }
        }
    }

    /**
     * Reloads the entity named by a row's referrer pair. It returns null for "Message", for an
     * unknown referrer and when loading fails. For "ObjectNew", any exception also leaves null.
     */
    private FileManagerVisitable getVisitable(String referrer, Long referrerId) {

        FileManagerVisitable visitable = null;
        switch (referrer) {
            case "Object":
                try {
                    visitable = mObjectDataSource.getById(referrerId, new ObjectGroup());
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
                break;

            case "ObjectNew":
                try {
                    visitable = mDataLoader.getObjNew(referrerId.toString());
                } catch (Exception e) {
                }
                break;

            case "Message":
                break;

            case "Task":

                try {
                    visitable = mTaskDataSource.getById(referrerId);
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
                break;
        }

        return visitable;
    }

    /**
     * Gives "" when the entity cannot be reloaded, so callers test with isNullOrEmpty.
     */
    private String getHash(String referrer, Long referrerId) {

        String hash = "";

        FileManagerVisitable visitable = getVisitable(referrer, referrerId);

        if (visitable != null) {

            Visitors.GetHashVisitor hashVisitor = new Visitors.GetHashVisitor();

            visitable.accept(hashVisitor);

            hash = hashVisitor.mHash;
        }

        return hash;
    }

    public String getHash(DBFile file) {

        return getHash(file.getReferrer(), file.getReferrerId());
    }

    /**
     * For an http URL not ending in "/", keeps only the text after the last slash, so a URL whose
     * path ends in "/files/abc" gives "abc". Any other input, including null, is returned
     * unchanged.
     */
    public String getHash(String url) {

        String hash = url;

        if (!Strings.isNullOrEmpty(url) && hash.contains("http://") && !url.endsWith("/")) {

            hash = hash.substring(hash.lastIndexOf("/") + 1);
        }

        return hash;
    }


    /**
     * Returns true only when every row with this hash belongs to the given referrer and id. No
     * rows also gives true. A row with a null referrer or id, such as a message's, belongs to
     * another referrer.
     */
    private boolean canDelete(String referrer, Long referrerId, String hash) {

        boolean canDelete = true;

        List<DBFile> files = mDao.queryBuilder()
                .where(Properties.Adler32Hash.eq(hash)).list();

        for (DBFile file : files) {

            // &= keeps the loop going over every row instead of stopping at the first mismatch.
            // Objects.equal treats null on both sides as equal.
            canDelete &= Objects.equal(file.getReferrer(), referrer) &&
                    Objects.equal(file.getReferrerId(), referrerId);
        }

        return canDelete;
    }

    public void remove(FileManagerVisitable visitable, String filePath) {

        GetReferrerVisitor referrerVisitor = new GetReferrerVisitor();
        GetReferrerIdVisitor referrerIdVisitor = new GetReferrerIdVisitor();

        visitable.accept(referrerVisitor);
        visitable.accept(referrerIdVisitor);

        remove(filePath, referrerVisitor.mReferrer, referrerIdVisitor.mReferrerId);
    }

    /**
     * The hash is recomputed from the image at filePath. If a stored copy exists and no other
     * referrer uses its hash, the file and all rows with that hash are deleted; otherwise only
     * this user's rows for the referrer go. Without a stored copy, a row marked deleted is
     * inserted and the cached file list is patched.
     */
    @Background
    void remove(String filePath, String referrer, Long referrerId) {

        User user = mUserManager.getLoggedInUser();

        if (user != null) {

            try {

                byte[] bytes = getImageAsByteArray(filePath);
                String hash = getImageHash(bytes);
                File imageFile = getFile(hash);

                if (imageFile.exists()) {

                    if (canDelete(referrer, referrerId, hash)) {

                        imageFile.delete();

                        delete(hash);

                    } else {

                        // Removes every row of this user for the referrer pair, whatever their
                        // hash, while the shared file stays on disk.
                        delete(user, referrer, referrerId);
                    }

                } else {

                    DBFile dbFile = new DBFile();
                    dbFile.setAdler32Hash(hash);
                    dbFile.setDeleted(true);
                    dbFile.setPath(filePath);
                    dbFile.setReferrer(referrer);
                    dbFile.setReferrerId(referrerId);
                    dbFile.setUserId(user.getUserId());

                    mDao.insert(dbFile);

                    fixCache(filePath, referrer, referrerId);
                }

            } catch (IOException e) {
                Log.e(TAG, "Error removing image", e);
            } finally {
                sync();
            }

        }
    }

    /**
     * Finds the entity's upload hash, builds the file-list URL from it and the user's credentials,
     * and reads the cached JSON list. The entry whose download URL equals filePath is dropped, the
     * list is written back, and an empty string is cached under filePath. Nothing changes when the
     * hash, the cached list or a matching entry is missing.
     */
    private void fixCache(String filePath, String referrer, Long referrerId) throws IOException {

        String fileHash = getHash(referrer, referrerId);

        User user = mUserManager.getLoggedInUser();

        if (user != null) {

            String fUser = user.getFUser();

            String fPassword = user.getFPassword();

            if (!Strings.isNullOrEmpty(fileHash)) {

                String listUrl = FileLoader.makeGetFileListUrl(fileHash, fUser, fPassword);
                String result = mCacheManager.getString(listUrl).getString();

                if (!Strings.isNullOrEmpty(result)) {

                    List<FileInfoJsonResponse> files = Json.reader(new TypeReference<List<FileInfoJsonResponse>>() {
                    }).readValue(result);

                    if (files != null) {

                        FileInfoJsonResponse file = null;

                        for (FileInfoJsonResponse infoJsonResponse : files) {

                            if (filePath.equals(FileLoader.makeDownloadUrl(infoJsonResponse.hash))) {

                                file = infoJsonResponse;
                                break;
                            }
                        }

                        if (file != null) {

                            files.remove(file);

                            try {
                                mCacheManager.put(listUrl, Json.writer().writeValueAsString(files));
                                mCacheManager.put(filePath, "");
                            } catch (NullPointerException e) {
                                Log.e(TAG, "Error", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancelling the pending request, with interruption, before scheduling a new one makes a burst
     * of calls within one second produce a single sync request.
     */
    void sync() {

        BackgroundExecutor.cancelAll(SYNC_THREAD_ID, true);

        requestSync();
    }

    /**
     * The delay and id make this run one second after the last sync call, on the executor tracked
     * under SYNC_THREAD_ID.
     */
    @Background(id = SYNC_THREAD_ID, delay = DateUtils.SECOND_IN_MILLIS)
    void requestSync() {

        FileSyncAdapter.requestSync(mContext);
    }

    /**
     * Goes through the content provider rather than the DAO. String.valueOf turns a null referrer
     * id into the text "null".
     */
    private void delete(User user, String referrer, Long referrerId) {

        mContentResolver.delete(DBFileContentProvider.CONTENT_URI,
                Properties.UserId.columnName + "=? and " +
                        Properties.Referrer.columnName + "=? and " +
                        Properties.ReferrerId.columnName + "=?",
                new String[]{String.valueOf(user.getUserId()), referrer, String.valueOf(referrerId)});
    }

    /**
     * Matches on hash alone, so it removes the rows of every user and referrer sharing that image.
     */
    private void delete(String hash) {

        mContentResolver.delete(DBFileContentProvider.CONTENT_URI,
                Properties.Adler32Hash.columnName + "=?",
                new String[]{hash});
    }

    /**
     * Returns the stored-copy paths of this user's rows for the entity that are not marked
     * deleted. The list is empty when no user is logged in.
     */
    public List<String> getQueuedFiles(FileManagerVisitable visitable) {

        List<String> files = new ArrayList<>();

        GetReferrerVisitor referrerVisitor = new GetReferrerVisitor();
        GetReferrerIdVisitor referrerIdVisitor = new GetReferrerIdVisitor();

        visitable.accept(referrerVisitor);
        visitable.accept(referrerIdVisitor);

        User user = mUserManager.getLoggedInUser();

        if (user != null) {

            List<DBFile> dbFiles = mDao.queryBuilder()
                    .where(Properties.UserId.eq(user.getUserId()),
                            Properties.Referrer.eq(referrerVisitor.mReferrer),
                            Properties.ReferrerId.eq(referrerIdVisitor.mReferrerId),
                            Properties.Deleted.eq(false)).list();

            for (DBFile file : dbFiles) {

                files.add(file.getPath());
            }
        }

        return files;
    }

    /**
     * Path holds the stored copy's absolute path set by add, not the picked path, so filePath must
     * be a stored path such as one from getQueuedFiles.
     */
    public boolean isQueued(FileManagerVisitable visitable, String filePath) {

        boolean isQueued = false;

        GetReferrerVisitor referrerVisitor = new GetReferrerVisitor();
        GetReferrerIdVisitor referrerIdVisitor = new GetReferrerIdVisitor();

        visitable.accept(referrerVisitor);
        visitable.accept(referrerIdVisitor);

        User user = mUserManager.getLoggedInUser();

        if (user != null) {

            // Only the first matching row is read, since more than one can exist when the same
            // path is added twice.
            DBFile dbFile = mDao.queryBuilder()
                    .where(Properties.UserId.eq(user.getUserId()),
                            Properties.Referrer.eq(referrerVisitor.mReferrer),
                            Properties.ReferrerId.eq(referrerIdVisitor.mReferrerId),
                            Properties.Deleted.eq(false),
                            Properties.Path.eq(filePath)).limit(1).unique();

            isQueued = dbFile != null;
        }

        return isQueued;
    }

    /**
     * Returns the value of the last query parameter that has one, whatever its key: a query
     * "id=7&h=ab" gives "ab". A URL without a query throws IOException, and a malformed URL throws
     * MalformedURLException, which is a subclass of it.
     */
    public static String extractFileHash(String url) throws IOException {

        String fileHash = "";

        String query = new URL(url).getQuery();

        if (!Strings.isNullOrEmpty(query)) {

            List<String> parameters = Splitter.on("&").splitToList(query);

            for (String parameter : parameters) {

                List<String> keyValuePair = Splitter.on("=").splitToList(parameter);

                if (keyValuePair.size() > 1) {

                    fileHash = keyValuePair.get(1);
                }
            }

        } else {
            throw new IOException("Unable to find url query part: " + url);
        }

        return fileHash;
    }

    /**
     * Non-static so it can reach the outer data sources. It writes the hash only into an entity
     * whose hash is empty, and saves it.
     */
    private final class SetHashVisitor implements FileManagerVisitor {

        private final String mHash;

        private final String mAddKey;

        private final Long mReferrerId;

        public SetHashVisitor(String hash, String addKey, Long referrerId) {

            mHash = hash;
            mAddKey = addKey;
            mReferrerId = referrerId;
        }


        @Override
        public void visit(MapObject mp) {

            if (Strings.isNullOrEmpty(mp.imgUrl)) {

                mp.imgUrl = mHash;

                try {
                    // The MapObject is loaded again by id within its group and the hash is set and
                    // saved on that copy as well.
                    MapObject mapObject = mObjectDataSource.getById(mReferrerId, mp.getGroup());

                    if (mapObject != null) {

                        mapObject.imgUrl = mHash;

                        mObjectDataSource.save(mapObject);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error saving map object", e);
                }
            }
        }

        @Override
        public void visit(ObjectNew objNew) {

            if (Strings.isNullOrEmpty(objNew.getUploadHash())) {

                objNew.setUploadHash(mHash);

                try {
                    mDataLoader.saveObjNew(objNew);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void visit(UserMessage userMessage) {
        }

        @Override
        public void visit(Task task) {

            if (Strings.isNullOrEmpty(task.getUploadHash())) {

                task.setUploadHash(mHash);

                try {
                    mTaskDataSource.save(task);
                } catch (Exception e) {
                    Log.e(TAG, "Error saving task", e);
                }
            }

            // The PDF upload runs even when the task already had a hash, so it is not skipped on a
            // repeat call.
            mPdfManager.upload(task, mHash, mAddKey);
        }
    }

    public void setHash(DBFile dbFile, String hash, String addKey) {

        setHash(dbFile.getReferrer(), dbFile.getReferrerId(), hash, addKey);
    }

    public void setHash(String referrer, Long referrerId, String hash, String addKey) {

        // Holding TaskDataSource.SYNC across the reload and the save keeps other code that locks
        // the same object from changing the entity in between.
        synchronized (TaskDataSource.SYNC) {

            FileManagerVisitable visitable = getVisitable(referrer, referrerId);

            if (visitable != null) {

                SetHashVisitor hashVisitor = new SetHashVisitor(hash, addKey, referrerId);
                visitable.accept(hashVisitor);
            }
        }
    }

    /**
     * Acts only on "Task" rows. It passes the path originally picked, not the stored copy's path,
     * to identify the signature.
     */
    public void setTaskSignatureHash(DBFile file, String hash) {

        String referrer = file.getReferrer();

        if ("Task".equals(referrer)) {

            try {
                mTaskDataSource.updateSignatureHash(file.getReferrerId(), file.getOriginalPath(), hash);
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
        }
    }

    /**
     * Called on the main thread, by setInputStream, with the stream to read.
     */
    public interface LoadCallback {

        void loaded(InputStream inputStream);
    }
}

/*
 * Talks to a remote file-hosting HTTP API through one app-wide instance. It obtains an upload id
 * and keys with the logged-in user's credentials, posts files or resized images as multipart forms
 * into that upload, lists an upload's files with a cache fallback when offline, deletes files or
 * whole uploads, and builds thumbnail and download URLs. The overloads that take no credentials
 * look up the logged-in user and return null when nobody is logged in. Upload progress reaches a
 * FileUploadCallback, which reposts each event onto the Looper it was built with.
 */
package eu.rallanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.squareup.picasso.Picasso;

import eu.rallanor.MapPostPref_;
import eu.rallanor.dao.User;
import eu.rallanor.json.Json;
import eu.rallanor.json.response.FileInfoJsonResponse;
import eu.rallanor.json.response.GetUploadIDJsonResponse;
import eu.rallanor.json.response.GetUploadKeysJsonResponse;
import eu.rallanor.managers.FileCacheManager;
import eu.rallanor.managers.FileManager;
import eu.rallanor.managers.NetworkManager;
import eu.rallanor.managers.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean(scope = EBean.Scope.Singleton)
public class FileLoader
{
    private static final String TAG = "FileLoader";
    
    /**
     * URL templates filled by String.format; callers pass user and password through Uri.encode,
     * but hashes and keys go in as given, so they must already be URL-safe.
     */
    private static final String GET_UPLOAD_ID =
            "https://api.failiem.lv/api/get_upload_id.php?user=%s&pass=%s";

    private static final String GET_UPLOAD_KEYS =
            "https://api.failiem.lv/api/get_upload_keys.php?hash=%s&user=%s&pass=%s";

    private static final String SAVE_FILE =
            "https://failiem.lv/save_file.php?up_id=%s&key=%s&get_file_hash=1";

    private static final String DELETE_FILE =
            "https://api.failiem.lv/api/delete_file.php?hash=%s&del_key=%s";

    private static final String DELETE_UPLOAD =
            "https://api.failiem.lv/list.php?i=%s&k=%s&t=ok";

    private static final String GET_FILE_LIST_FOR_UPLOAD =
            "https://api.failiem.lv/api/get_file_list_for_upload.php?hash=%s&user=%s&pass=%s";

    /**
     * Not a format template: makeThumbnailUrl appends the file hash directly to it.
     */
    private static final String DOWNLOAD_THUMB = "https://failiem.lv/thumb.php?i=";

    private static final String DOWNLOAD_FILE = "https://failiem.lv/down.php?i=%s";

    /**
     * The private underscore methods are called from the uploading thread and post each event to
     * m_handler, so the abstract methods run on the Looper given to the constructor, in the order
     * they were posted.
     */
    public static abstract class FileUploadCallback
    {
        private final Handler m_handler;

        public FileUploadCallback(final Looper pLooper)
        {
            m_handler = new Handler(pLooper);
        }

        private void _uploadBegin(final String pFileName,
                final int pMaxValue)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    uploadBegin(pFileName, pMaxValue);
                }
            });
        }

        private void _uploadProgress(final int pProgress)
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    uploadProgress(pProgress);
                }
            });
        }

        private void _uploadFinished()
        {
            m_handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    uploadFinished();
                }
            });
        }

        /**
         * As called from uploadFiles, pMaxValue is the file length divided by 1024 and truncated,
         * e.g. 5000 bytes gives 4, while uploadProgress gets the listener's bytesWritten value
         * cast to int.
         */
        public abstract void uploadBegin(final String pFileName,
                final int pMaxValue);

        public abstract void uploadProgress(final int pProgress);

        public abstract void uploadFinished();
    }

    /**
     * Reply of the delete-file call; success stays -1 when the field is absent, and deleteFile
     * treats only 1 as success.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeleteJsonResponse
    {
        @JsonProperty("success")
        public int success = -1;
    }
    
    @Pref
    MapPostPref_ mPrefs;

    @Bean
    NetworkManager mNetworkManager;

    @Bean
    UserManager mUserManager;

    @Bean
    MapPostDataLoader mLoader;

    @Bean
    FileCacheManager mFileCacheManager;

    @Bean
    FileManager mFileManager;

    @RootContext
    Context mContext;

    /**
     * Set once in loadParams as the external storage root followed directly by the download_path
     * preference, with no separator added between them, so the preference is expected to start
     * with one.
     */
    String mDownloadPath;
    
    /**
     * Suffixes uploadPictures accepts as image names; a name ending in none of them gets ".jpg"
     * appended.
     */
    private static final List<String> IMAGES = ImmutableList.of(".jpg", ".png", ".gif", ".bmp");
    
    /**
     * Runs after injection so mPrefs is available; FileLoader_.init_ calls it last for the same
     * reason.
     */
    @AfterInject
    void loadParams() 
    {
        mDownloadPath = Environment.getExternalStorageDirectory() + mPrefs.download_path().get();
    }

    public String getDownloadPath()
    {
        return mDownloadPath;
    }

    /**
     * Returns null instead of throwing when no user is logged in; network and parse errors still
     * propagate as IOException.
     */
    public GetUploadIDJsonResponse getUploadID()
            throws IOException
    {
        User user = mUserManager.getLoggedInUser();
        GetUploadIDJsonResponse response = null;

        if (user != null)
        {
            response = getUploadID(user.getFUser(), user.getFPassword());
        }

        return response;
    }

    /**
     * Jackson reads the JSON reply straight from the URL; an IOException is logged and then
     * rethrown, so callers still see it.
     */
    public GetUploadIDJsonResponse getUploadID(final String pUser,
            final String pPass)
            throws IOException
    {
        final GetUploadIDJsonResponse response;

        try
        {
            final ObjectReader reader = Json.reader(GetUploadIDJsonResponse.class);
            // User and password are URL encoded before being formatted into the query string.
            final URL url = new URL(String.format(GET_UPLOAD_ID, Uri.encode(pUser), Uri.encode(pPass)));

            response =
                    reader.readValue(url);
        }
        catch (final IOException e)
        {
            Log.e(TAG, "Error", e);
            throw e;
        }

        return response;
    }

    /**
     * Returns null when no user is logged in, as getUploadID() does; deleteFile and deleteUpload
     * take the deleteKey from the returned keys.
     */
    public GetUploadKeysJsonResponse getUploadKeys(final String pHash)
            throws IOException
    {
        final User user = mUserManager.getLoggedInUser();
        GetUploadKeysJsonResponse response = null;

        if (user != null)
        {
            response = getUploadKeys(pHash, user.getFUser(), user.getFPassword());
        }

        return response;

    }

    public GetUploadKeysJsonResponse getUploadKeys(final String pHash,
            final String pUser, final String pPass)
            throws IOException
    {
        final GetUploadKeysJsonResponse response;

        try
        {
            final ObjectReader reader = Json.reader(GetUploadKeysJsonResponse.class);
            final URL url =
                    new URL(String.format(GET_UPLOAD_KEYS, pHash, Uri.encode(pUser), Uri.encode(pPass)));
            response =
                    reader.readValue(url);
        }
        catch (final IOException e)
        {
            Log.e(TAG, "Error", e);
            throw e;
        }

        return response;
    }

    /**
     * Opens a new upload for the logged-in user, uploads pFiles into it and returns the upload
     * hash, or an empty string with no request sent when nobody is logged in.
     */
    String uploadFiles(final List<File> pFiles, final FileUploadCallback pCallback) throws IOException 
    {
        List<File>   uploaded = Lists.newArrayList(); 
        GetUploadIDJsonResponse response = getUploadID();
        
        if (response != null) 
        {
            uploaded.addAll(uploadFiles(response.hash, response.addKey, pFiles, pCallback));
            return response.hash;
        }
        return "";
    }
    /**
     * Each image is loaded, resized, written as JPEG to a temp file and uploaded without a
     * progress callback; the returned file hashes come back in input order, and the first
     * IOException stops the loop.
     */
    public List <String> uploadPictures(final String pUploadHash, final String pUploadKey, 
            final List <String> pImageIds, final int pWidthMax) throws IOException
    {
        List<String> uploaded = new ArrayList <String>();

        for (String imageId : pImageIds)
        {
            Bitmap bmp = getResizedBitmap(imageId, pWidthMax);
            
            // The upload name is the last path segment of the id parsed as a Uri, e.g.
            // "/sdcard/DCIM/a.png" gives "a.png".
            String fileName = Iterables.getLast(Uri.parse(imageId).getPathSegments());
            
            if (!Iterables.any(IMAGES, StringPredicates.inTheEndOf(fileName)))
            {
                fileName = fileName + ".jpg";
            }
            
            
            File photoFile = null;
            OutputStream outStream = null;
 
            try
            {
                try
                {                
                    photoFile = File.createTempFile("image", "jpg");
                    outStream = new BufferedOutputStream(new FileOutputStream(
                            photoFile));
                    // The content is always JPEG at quality 90, whatever suffix the name carries.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                    outStream.flush();

                } 
                finally
                {
                    if (outStream != null)
                    {
                        outStream.close();
                    }
                }

                // Upload happens only after the stream is closed, so the temp file is complete on
                // disk.
                uploaded.add(uploadFile(pUploadHash, pUploadKey, null, photoFile, fileName));
            }
            finally
            {
                // Runs even when the upload throws, so every image's bitmap is recycled and its
                // temp file removed.
                bmp.recycle();
                if (photoFile != null)
                {
                    photoFile.delete();
                }
            }
        };

        return uploaded;
        
    }

    /**
     * Loads the file synchronously through Picasso's get(), so this must not run on the main
     * thread, then scales it only when pWidthMax is positive and below Integer.MAX_VALUE.
     */
    private Bitmap getResizedBitmap(final String pImageId, final int pWidthMax) throws IOException
    {
        Bitmap orig = 
                Picasso.with(mContext.getApplicationContext()).load(new File(pImageId)).get();

        if ((pWidthMax > 0) && (pWidthMax < Integer.MAX_VALUE))
        {
            // scale so that the shorter side is at most pWidthMax, keeping the aspect ratio
            final int width = orig.getWidth();
            final int height = orig.getHeight();
            double newWidth;
            double newHeight;

            // Example: a 3000x4000 image with pWidthMax 1000 has the shorter width, so newWidth =
            // 1000, ratio = 3.0 and newHeight ≈ 1333.33, rounded to 1333. An 800x600 image with
            // the same limit keeps 600, ratio 1, and stays 800x600.
            if (width < height)
            {
                newWidth = width <= pWidthMax ? width : pWidthMax;
                final double ratio = orig.getWidth() / newWidth;
                newHeight = orig.getHeight() / ratio;
            }
            else
            {
                newHeight = height <= pWidthMax ? height : pWidthMax;
                final double ratio = orig.getHeight() / newHeight;
                newWidth = orig.getWidth() / ratio;
            }

            final Bitmap scaled = Bitmap.createScaledBitmap(orig,
                    Long.valueOf(Math.round(newWidth)).intValue(),
                    Long.valueOf(Math.round(newHeight)).intValue(), false);

            // createScaledBitmap can return the source itself when nothing changes, so the
            // original is recycled only when a new bitmap was made.
            if (scaled != orig)
            {
                orig.recycle();
            }
            orig = scaled;
        }

        return orig;
    }
    
    
    /**
     * Reports begin and finished for every entry, directories included, but uploads only
     * non-directories. A file is returned only when the server gave back a non-empty file hash; an
     * IOException aborts the remaining files, and the failing entry gets no finished event.
     */
    public List<File> uploadFiles(final String pUploadHash,
            final String pUploadKey, final List<File> pFiles,
            final FileUploadCallback pCallback)
            throws IOException
    {
        final List<File> uploaded = new ArrayList<File>();
        
        Log.v(TAG, "uploadFiles: " + pUploadHash);
        
        for (File uploadFile : pFiles)
        {
            if (pCallback != null)
            {
                pCallback._uploadBegin(uploadFile.getName(), 
                        (int)(uploadFile.length() / 1024));
            }
                        
            if (!uploadFile.isDirectory()) 
            {
                String fileHash = uploadFile(pUploadHash, pUploadKey, pCallback, uploadFile, null);
                if (!Strings.isNullOrEmpty(fileHash)) {
                    uploaded.add(uploadFile);
                }
            }

            if (pCallback != null)
            {
                pCallback._uploadFinished();
            }
        };

        return uploaded;
    }

    /**
     * Posts one file as the multipart field Filedata to the upload's save URL and returns the
     * FileHash field of the JSON reply. CountingFileRequestBody streams the file and forwards each
     * progress tick to pCallback when it is set. A non-empty overrideFileName replaces the file's
     * own name in the Content-Disposition header.
     */
    String uploadFile(final String pUploadHash, final String pUploadKey, final FileUploadCallback pCallback,
            final File uploadFile, final String overrideFileName) throws IOException
    {
        final String uploadUrl = String.format(SAVE_FILE, pUploadHash,
                        pUploadKey);
        
        String fileName = Strings.isNullOrEmpty(overrideFileName) ? uploadFile.getName() : overrideFileName;
        
        Log.v(TAG, "uploadFiles: " + pUploadHash);

        final RequestBody requestBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addPart(Headers.of("Content-Disposition",
                                    "form-data; name=\"Filedata\";filename=\""
                                            + fileName + "\""),
                                new CountingFileRequestBody(uploadFile, MultipartBody.FORM
                                        .toString(),
                                        new CountingFileRequestBody.ProgressListener()
                                        {
                                            @Override
                                            public void transferred(
                                                    final long bytesWritten)
                                            {
                                                if (pCallback != null)
                                                {
                                                    pCallback
                                                            ._uploadProgress(Long
                                                                    .valueOf(
                                                                            bytesWritten)
                                                                    .intValue());
                                                }
                                            }
                                        }))
                        .build();
        
        Log.v(TAG, "Request body: " + requestBody);

        final Request request =
                new Request.Builder().url(uploadUrl)
                        .post(requestBody)
                        .build();
        // Derives a client from the shared one that keeps its settings but waits up to 60 seconds
        // to read the reply.
        final OkHttpClient client =
                mLoader
                        .getClient()
                        .newBuilder()
                        .readTimeout(60, TimeUnit.SECONDS).build();

        final Call call = client.newCall(request);
        // Blocks the calling thread until the server answers.
        final Response response = call.execute();

        final JsonNode node =
                Json.mapper().reader().readTree(response.body().byteStream());
        return node.get("FileHash").asText();
    }
        
    /**
     * Online, the raw JSON reply is cached under the request URL and then parsed; offline, the
     * last cached JSON for that URL is parsed instead. The result is an empty list, never null,
     * when no user is logged in, the reply body is empty or nothing is cached.
     */
    public List<FileInfoJsonResponse> getUploadHashes(final String pUploadHash) throws IOException
    {
        final List<FileInfoJsonResponse> files = Lists.newArrayList();
        
        final User user = mUserManager.getLoggedInUser();
        
        List<FileInfoJsonResponse> filesPartial = null;
        
        if (user != null)
        {
            final String url = makeGetFileListUrl(pUploadHash, user.getFUser(), user.getFPassword());
            
            if (mNetworkManager.isNetworkAvailable())
            {
         
                // online
                final Request request = new Request.Builder().url(url).build();
                final OkHttpClient client =
                        mLoader.getClient();
                final Call call = client.newCall(request);
                final Response response = call.execute();
        
                // to json 
                final String json = response.body().string();
        
                if (!Strings.isNullOrEmpty(json))
                {
                    // Caching happens before parsing, so a reply that then fails to parse still
                    // replaces the cached copy.
                    mFileCacheManager.put(url, json);
                    
                    filesPartial = 
                            Json.reader(new TypeReference<List<FileInfoJsonResponse>>(){}).readValue(json);        
                }
            }
            else
            {
                // offline
                if (mFileCacheManager.contains(url))
                {                    
                    final String json = mFileCacheManager.getString(url).getString();
                    filesPartial = Json.reader(new TypeReference<List<FileInfoJsonResponse>>(){}).readValue(json);
                }                
            }
            
            
            if (filesPartial != null)
            {
                files.addAll(filesPartial);
            }
        }

        return files;
    }

    /**
     * Also serves as the cache key in getUploadHashes, so the key differs per user and password.
     */
    public static String makeGetFileListUrl(final String pUploadHash,
            final String pUser, final String pPass)
    {
        return String.format(GET_FILE_LIST_FOR_UPLOAD, pUploadHash, Uri.encode(pUser), Uri.encode(pPass));
    }

    /**
     * Loads asynchronously into pView, resized to a square of pThumbSize pixels per side.
     */
    public static void downloadThumbNails(final ImageView pView,
            final String pFileHash, final int pThumbSize)
    {
        Picasso
                .with(pView.getContext())
                .load(makeThumbnailUrl(pFileHash))
                .resize(pThumbSize, pThumbSize).into(pView);
    }

    public static String makeThumbnailUrl(final String pFileHash)
    {
        return (DOWNLOAD_THUMB + pFileHash);
    }
    
    /**
     * Hashes come back in the listed order; a null or empty upload hash gives an empty list
     * without any request.
     */
    public List<String> getFileHashs(final String pUploadHash) throws IOException
    {
        final List<String> fileHashes = Lists.newArrayList();

        if (!Strings.isNullOrEmpty(pUploadHash))
        {
            List <FileInfoJsonResponse> infos = getUploadHashes(pUploadHash);
            if (infos != null)
            {
                for (FileInfoJsonResponse info : infos)
                {
                    fileHashes.add(info.hash);
                }
            }
        }
        
        return fileHashes;
    }

    /**
     * Returns true only when the reply parses with success equal to 1. When pGetDeleteKey is set,
     * pDeleteKey is first passed to getUploadKeys as the hash, and the deleteKey returned from
     * that lookup is used instead.
     */
    public boolean deleteFile(final String pHash, final String pDeleteKey, 
            final boolean pGetDeleteKey) throws IOException
    {
        String deleteKey = pDeleteKey;
        
        if (pGetDeleteKey)
            deleteKey = getUploadKeys(pDeleteKey).deleteKey;
        
        final URL url = new URL(String.format(DELETE_FILE, pHash, deleteKey));
        
        Log.v(TAG, "Delete file: " + pHash);
        
        final ObjectReader reader = Json.reader(DeleteJsonResponse.class);

        DeleteJsonResponse response = reader.readValue(url);
        
        return (response != null && response.success == 1);        
    }

    /**
     * Both credential overloads fetch the upload's keys first and then delete with its deleteKey;
     * this one needs a logged-in user.
     */
    public void deleteUpload(final String pUploadHash) throws IOException
    {   
        final GetUploadKeysJsonResponse keys = getUploadKeys(pUploadHash);
        deleteUpload(pUploadHash, keys.deleteKey);       
    }

    public void deleteUpload(final String pUploadHash, final String pUser, final String pPass) throws IOException
    {   
        final GetUploadKeysJsonResponse keys = getUploadKeys(pUploadHash, pUser, pPass);
        deleteUpload(pUploadHash, keys.deleteKey);       
    }

    /**
     * The reply body is read and discarded without being checked, so only an IOException signals
     * failure.
     */
    public void deleteUpload(final String pUploadHash, final String pDeleteKey) throws IOException
    {
        final URL url = new URL(String.format(DELETE_UPLOAD, pUploadHash, 
                pDeleteKey));

        Log.v(TAG, "Deleting upload: " + pUploadHash);
        
        final InputStream is = url.openStream();
        
        // Reads byte by byte to the end of the stream, so the full reply is received before the
        // stream is closed.
        while (is.read() != -1)
        {
        }
        
        is.close();        
    }

    public static String makeDownloadUrl(final String pFileHash)
    {
        return String.format(DOWNLOAD_FILE, pFileHash);
    }
}

package eu.rallanor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.google.common.io.CharStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import eu.rallanor.AppTestSupport;

/** Extends AppTestSupport for a fresh FileCacheManager_ bean on this test's external storage. */
public class FileCacheManagerTest extends AppTestSupport {

    @Test
    public void keepsFileListsAndDownloadsUnderTheDownloadFolder() throws IOException {
        FileCacheManager cache = FileCacheManager_.getInstance_(RuntimeEnvironment.getApplication());
        String listUrl = "http://files.example/list?hash=abc";
        String fileUrl = "http://files.example/get?hash=abc";

        assertTrue(cache.isAviable());
        assertFalse(cache.contains(listUrl));

        cache.put(listUrl, "[{\"hash\":\"abc\"}]");
        cache.put(fileUrl, new ByteArrayInputStream("photo bytes".getBytes("UTF-8")));

        assertTrue(cache.contains(listUrl));
        assertEquals("[{\"hash\":\"abc\"}]", cache.getString(listUrl).getString());
        InputStream in = cache.getInputStream(fileUrl).getInputStream();
        try {
            assertEquals("photo bytes", CharStreams.toString(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
        // download_path defaults to "/Mappost", appended to the external storage root.
        File dir = new File(Environment.getExternalStorageDirectory(), "Mappost/cache");
        assertTrue(dir.isDirectory());
        assertTrue(dir.list().length >= 2);
    }
}

package eu.rallanor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import eu.rallanor.AppTestSupport;
import eu.rallanor.json.response.GetUploadIDJsonResponse;
import eu.rallanor.json.response.LoginJsonResponse;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.sync.UserSettingsSyncService;

import hirondelle.date4j.DateTime;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's own MapPostDataLoader and FileLoader beans against the stand-in server: the answers
 * come from the server's state.
 */
public class MapPostDataLoaderTest extends AppTestSupport {

    @Test
    public void loginChecksThePassword() throws Exception {
        MapPostDataLoader loader = MapPostDataLoader_.getInstance_(app);
        assertEquals(0, loader.login(USER, "wrong", "", ImmutableMap.of("fb", "0")).status);
        LoginJsonResponse ok = loader.login(USER, PASSWORD, "", ImmutableMap.of("fb", "0"));
        assertEquals(1, ok.status);
        assertTrue(ok.userId > 0);
        assertFalse(ok.fUser.isEmpty());
    }

    @Test
    public void taskChangedByTheAppComesBackChanged() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // the user's settings carry the right to upload task changes
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 60);
        MapPostDataLoader loader = MapPostDataLoader_.getInstance_(app);
        final List<Task> tasks = new ArrayList<>();
        MapPostDataLoader.TaskCallback collect = new MapPostDataLoader.TaskCallback() {
            @Override
            public void callback(Task pTask) {
                tasks.add(pTask);
            }
        };
        // the full download, as after a pull to refresh
        Task task = null;
        for (Task t : loader.getTasks(0).tasks)
            if (t.getId() == 102)
                task = t;
        task.setName("Pick up documents at Brivibas iela 1");
        assertTrue(loader.updateTaskHistory(ImmutableList.of(Pair.create(task, DateTime.now(TimeZone.getDefault())))).success);

        // the download of the tasks changed since the last sync
        loader.getTasks(collect, 30);
        assertEquals(1, tasks.size());
        assertEquals("Pick up documents at Brivibas iela 1", tasks.get(0).getName());
    }

    @Test
    public void uploadedFileComesBack() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        FileLoader files = FileLoader_.getInstance_(app);
        File file = File.createTempFile("note", ".txt");
        byte[] data = "Delivered to the neighbour".getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), data);
        GetUploadIDJsonResponse upload = files.getUploadID();
        assertEquals(1, files.uploadFiles(upload.hash, upload.addKey, ImmutableList.of(file), null).size());

        List<String> hashes = files.getFileHashs(upload.hash);
        assertEquals(1, hashes.size());
        Request request = new Request.Builder().url(FileLoader.makeDownloadUrl(hashes.get(0))).build();
        try (Response response = MapPostDataLoader_.getInstance_(app).getClient().newCall(request).execute()) {
            assertArrayEquals(data, response.body().bytes());
        }
    }
}

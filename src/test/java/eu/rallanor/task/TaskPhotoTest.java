package eu.rallanor.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import eu.rallanor.R;
import eu.rallanor.file.sync.FileSyncService;
import eu.rallanor.task.fragments.TaskPhotoFragment;

public class TaskPhotoTest extends TaskTestSupport {

    @Test
    public void photoFromTheCameraIsUploadedAndLinkedToTheTask() throws Exception {
        cameraStorage();
        loginAndSync();
        long localId = TaskDataSource_.getInstance_(app).getByTaskId(101).localId;
        // as the map's "add picture" opens it
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class,
                TaskActivity_.intent(app).taskId(localId).photo(true).get()).setup().get();
        idle(5);
        assertTrue(activity.getVisibleFragment() instanceof TaskPhotoFragment);

        shadowOf(activity).clickMenuItem(R.id.addPhoto);
        idle(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes the picture where it was asked to (the provider's "pictures" root)
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle(2);
        activity.onBackPressed();
        idle(5);

        runRequestedSync(FileSyncService.class, "eu.rallanor.file", 10);
        String hash = TaskDataSource_.getInstance_(app).getByTaskId(101).getUploadHash();
        assertNotNull(hash);
        syncTasks(false);
        assertEquals(hash, server.state().task(101).path("UploadHash").asText());
        JsonNode upload = null;
        for (JsonNode u : server.state().snapshot().path("uploads"))
            if (u.path("hash").asText().equals(hash))
                upload = u;
        assertEquals(1, upload.path("files").size());
        assertFalse(upload.path("files").path(0).path("data").asText().isEmpty());
    }

    /**
     * The public Pictures directory lies in external storage, as on a device (Robolectric keeps
     * them apart); the file provider's roots, which it keeps for the life of the process, are
     * those of this test's storage.
     */
    static void cameraStorage() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}

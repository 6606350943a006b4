package eu.rallanor.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.zip.ZipFile;

import eu.rallanor.AppTestSupport;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.gcm.GcmIntentService_;

public class DevUpdateTest extends AppTestSupport {

    @Test
    public void devUpdatePushDownloadsApkForInstaller() throws Exception {
        Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup();

        Bundle extras = new Bundle();
        extras.putString("from", "1036582297321");
        extras.putString("message", "{\"action\":\"application_update\",\"dev\":true}");
        Robolectric.buildService(GcmIntentService_.class).create().get().onMessageReceived(new RemoteMessage(extras));

        Intent install = null;
        for (int i = 0; i < 100 && install == null; i++) {
            settle();
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("dev.apk", apk.getName());
        try (ZipFile zip = new ZipFile(apk)) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("META-INF/MANIFEST.MF")).readAllBytes()).contains("Build: dev"));
        }
    }
}

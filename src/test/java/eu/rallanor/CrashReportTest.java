package eu.rallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.firebase.messaging.RemoteMessage;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import eu.rallanor.gcm.GcmIntentService_;

/**
 * Diagnostic reports go through ACRA as MapPostApplication sets it up to Config.REPORT_SERVER.
 */
public class CrashReportTest extends AppTestSupport {

    private Thread.UncaughtExceptionHandler mHandler;

    /**
     * ACRA keeps the first application it was given for the life of the JVM and ignores later
     * inits; this test's application sets it up again as a fresh process does. ACRA's own handler
     * would end the JVM on an uncaught error, so the test base's handler comes back afterwards.
     */
    @Before
    public void setUpAcraForThisApp() throws Exception {
        mHandler = Thread.getDefaultUncaughtExceptionHandler();
        for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        ((MapPostApplication) app).setupACRA();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }

    @Test
    public void sendReportPushPostsReportToServer() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        shadowOf(app).clearStartedServices();
        Bundle extras = new Bundle();
        extras.putString("from", "1036582297321");
        extras.putString("message", "{\"action\":\"send_report\"}");
        Robolectric.buildService(GcmIntentService_.class).create().get().onMessageReceived(new RemoteMessage(extras));
        settle();

        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SenderService.class.getName(), send.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(send, 0));
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);
        JsonNode reports = null;
        for (int i = 0; i < 100 && (reports == null || reports.size() == 0); i++) {
            settle();
            reports = server.state().snapshot().path("crashReports");
        }
        assertEquals(1, reports.size());
        String custom = reports.get(0).path("CUSTOM_DATA").asText();
        assertTrue(custom, custom.contains("Tracking Profile = OFTEN"));
        assertTrue(custom, custom.contains("GCM = true"));
    }
}

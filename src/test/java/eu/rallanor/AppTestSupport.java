package eu.rallanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.rallanor.activities.Start_;
import stubs.server.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server (stubs/server) on the ports its
 * URLs imply, at -Dstandin.address (the hosts file maps the app's hosts there). Every permission
 * the manifest asks for is granted, as a user would on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    public static final String USER = "driver@fieldtrack.example";
    public static final String PASSWORD = "driver123";

    protected StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.create();
        server.start();
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's background threads answer, then runs what they posted to the main thread. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in on the login screen as a user would and returns the intent of the activity the app
     * starts next (null if it starts none within about 20 seconds).
     */
    protected Intent login(String user, String password) throws InterruptedException {
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        ((EditText) start.findViewById(R.id.trackid)).setText(user);
        ((EditText) start.findViewById(R.id.password)).setText(password);
        start.findViewById(R.id.logIn).performClick();
        return nextActivity(200);
    }

    /** Waits for the next started activity that names its component. */
    protected Intent nextActivity(int tries) throws InterruptedException {
        for (int i = 0; i < tries; i++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }
}

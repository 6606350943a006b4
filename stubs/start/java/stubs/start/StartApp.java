package stubs.start;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import eu.rallanor.R;
import eu.rallanor.activities.Start_;
import eu.rallanor.map.MapTabTest;
import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: runs the stand-in server, then the app under Robolectric from its
 * manifest's Application and launcher activity, as a device would. It prints what each screen
 * shows and saves a screenshot under target/. With -Dstart.user and -Dstart.password it types them
 * into the login screen, presses the login button and shows the screen the app opens next.
 * Run: see README (mvn test -Dtest=StartApp ...). No assertions, no job logic.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi") // the screen the screenshots show
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.create();
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // a device with its shared storage mounted (Robolectric's default is "removed"), where the
        // map's tile cache lives
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's native graphics set up their JNI class table on first use, and abort the JVM
        // when that first use is on a worker thread (the map's tile loaders): use it here first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        // the user grants every permission the app asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        try {
            Activity login = Robolectric.buildActivity(Start_.class).setup().get();
            settle();
            show("login", login);
            String user = System.getProperty("start.user", "");
            if (user.isEmpty()) {
                return;
            }
            ((EditText) login.findViewById(R.id.trackid)).setText(user);
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
            login.findViewById(R.id.logIn).performClick();
            Intent next = null;
            for (int i = 0; i < 200 && (next == null || next.getComponent() == null); i++) {
                settle();
                next = shadowOf(app).getNextStartedActivity();
            }
            show("after-login", login);
            if (next != null) {
                Activity screen = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                settle();
                // the device's GPS reports where it is: central Riga, where the stand-in's map has streets
                // (to the location service as each context sees it: Robolectric keeps one per context,
                // a device has one for all)
                MapTabTest.feedFix(app, 56.9513, 24.1137);
                MapTabTest.feedFix(screen, 56.9513, 24.1137);
                if (screen instanceof ActivityGroup) {
                    MapTabTest.feedFix(((ActivityGroup) screen).getLocalActivityManager().getCurrentActivity(), 56.9513, 24.1137);
                }
                show(next.getComponent().getShortClassName(), screen);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's background threads answer, then runs what they posted to the main thread. */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getName() + ")");
        print(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // the screen is drawn as a display's frames are, while what it asks for comes in (map tiles:
        // downloaded, cached, then read back from the cache and shown)
        for (int i = 0; i < 30; i++) {
            root.draw(new Canvas(bitmap));
            settle();
        }
        root.draw(new Canvas(bitmap));
        File file = new File("target", "screen-" + name.replaceAll("[^A-Za-z0-9_-]", "") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}

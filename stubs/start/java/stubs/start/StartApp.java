package stubs.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import eu.rallanor.R;
import eu.rallanor.activities.Start_;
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
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.create();
        server.start();
        Application app = RuntimeEnvironment.getApplication();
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
                show(next.getComponent().getShortClassName(), screen);
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the app's background threads answer, then runs what they posted to the main thread. */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getName() + ")");
        print(root, "  ");
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // a first drawing asks for what the screen shows from the network (map tiles); the second
        // shows it
        root.draw(new Canvas(bitmap));
        for (int i = 0; i < 30; i++) {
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

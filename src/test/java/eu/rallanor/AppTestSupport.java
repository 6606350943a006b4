package eu.rallanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.activities.Start_;
import eu.rallanor.sync.AbstractSyncService;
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

    /**
     * The app's singleton beans (AndroidAnnotations' static instance_) would outlive a test in this
     * JVM and keep the previous test's application, its closed database and its system services;
     * every test starts without them, as a fresh app process does. So does the default EventBus,
     * which would still deliver events to the previous tests' activities.
     */
    @Before
    public void forgetSingletons() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        ClassLoader loader = getClass().getClassLoader();
        String app = "eu/rallanor/MapPostApplication_.class";
        File root = new File(loader.getResource(app).toURI()).getParentFile().getParentFile().getParentFile();
        forgetSingletons(loader, root, root.getPath().length() + 1);
        // so do the adapters the sync services keep for the life of the process
        Field adapters = AbstractSyncService.class.getDeclaredField("sSyncAdapter");
        adapters.setAccessible(true);
        ((Map<?, ?>) adapters.get(null)).clear();
    }

    private static void forgetSingletons(ClassLoader loader, File dir, int rootLength) throws Exception {
        for (File file : dir.listFiles()) {
            String name = file.getPath();
            if (file.isDirectory()) {
                forgetSingletons(loader, file, rootLength);
            } else if (name.endsWith("_.class")) {
                Class<?> bean = Class.forName(name.substring(rootLength, name.length() - 6).replace(File.separatorChar, '.'), false, loader);
                for (Field field : bean.getDeclaredFields()) {
                    if (field.getName().equals("instance_") && Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StandInServer.create();
        server.start();
        app = RuntimeEnvironment.getApplication();
        // ACRA's handler ends the process on an uncaught background error, which would end the
        // whole test JVM: print the error instead, so the test's own checks report it
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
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

    /** Sync requests already run by runRequestedSync, per authority. */
    private final Map<String, Integer> mSyncsRun = new HashMap<>();

    /**
     * Runs the sync the app requested (ContentResolver.requestSync) for the authority as the system
     * does: waits up to about the given seconds for a request not run yet, binds the authority's
     * sync service and starts its adapter through the binder with the request's extras. Returns
     * the adapter's result once it reports finished.
     */
    protected SyncResult runRequestedSync(Class<? extends Service> service, String authority, int seconds)
            throws Exception {
        int run = mSyncsRun.containsKey(authority) ? mSyncsRun.get(authority) : 0;
        Account account = null;
        ShadowContentResolver.Status status = null;
        for (int i = 0; i < seconds * 10 && (status == null || status.syncRequests <= run); i++) {
            settle();
            List<Account> accounts = AccountManager_.getInstance_(app).getAccounts();
            account = accounts.isEmpty() ? null : accounts.get(0);
            status = account == null ? null : ShadowContentResolver.getStatus(account, authority);
        }
        if (status == null || status.syncRequests <= run) {
            throw new AssertionError("The app requested no sync of " + authority);
        }
        mSyncsRun.put(authority, status.syncRequests);
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        ISyncContext context = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult pResult) {
                result[0] = pResult;
                finished.countDown();
            }
        };
        Intent bind = new Intent("android.content.SyncAdapter").setClass(app, service);
        IBinder binder = Robolectric.buildService(service, bind).create().get().onBind(bind);
        // the adapter takes start calls from the system only
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(context, authority, account, status.syncExtras);
        ShadowBinder.setCallingUid(Process.myUid());
        for (int i = 0; i < 1200 && !finished.await(100, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
        return result[0];
    }
}

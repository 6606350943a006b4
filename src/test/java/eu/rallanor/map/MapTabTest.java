package eu.rallanor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.managers.UserManager;
import eu.rallanor.map.overlays.TrafficOverlay;
import eu.rallanor.receivers.StateBannersTest;
import eu.rallanor.user.settings.sync.UserSettingsSyncService;

/** The map tab: tiles of the chosen source, the current location it follows, the traffic layer. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest extends AppTestSupport {

    /**
     * The app keeps one location manager for the process (a static); each test has a new
     * Application, so the one of an earlier test must not answer for this one.
     */
    @Before
    public void before() throws Exception {
        forgetLocationManager();
    }

    public static void forgetLocationManager() throws Exception {
        Field instance = eu.midetec.maps.LocationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void showsTheChosenMapAtTheCurrentLocationWithTraffic() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // a device's shared storage, where downloaded tiles are cached and read back from
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // native graphics set up their JNI class table on first use; on a tile loader's thread
        // that aborts the JVM
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapView map = map(tab);

        // The tab screen's "show tile sources" broadcast opens the chooser; pick the kartes.lv map.
        app.sendBroadcast(new Intent(MapTab.SHOW_TILE_SOURCES));
        settle();
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < sources.getCount(); i++) {
            if (MapManager.JS_TILE_SOURCE.equals(sources.getAdapter().getItem(i))) {
                shadowOf(sources).performItemClick(i);
            }
        }
        assertEquals("BalticMap", map.getTileProvider().getTileSource().name());

        // A GPS fix: the map follows it (following is on at the first start).
        feedFix(app, 56.9513, 24.1137);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            draw(tab);
        }
        IGeoPoint center = map.getMapCenter();
        assertEquals(56.9513, center.getLatitude(), 0.001);
        assertEquals(24.1137, center.getLongitude(), 0.001);
        // the map shows the source's tiles there (the stand-in's ground colour for layer 15) once
        // they are downloaded, cached and read back
        int ground = 0;
        for (int i = 0; i < 100 && ground < 100; i++) {
            settle();
            Bitmap shown = draw(tab);
            ground = 0;
            for (int x = 0; x < shown.getWidth(); x += 10) {
                for (int y = 0; y < shown.getHeight(); y += 10) {
                    ground += (shown.getPixel(x, y) & 0xFFFFFF) == 0xF2EFE9 ? 1 : 0;
                }
            }
        }
        assertTrue(ground >= 100);

        tab.findViewById(R.id.trafficButton).performClick();
        settle();
        assertEquals(tab.getString(R.string.traffic_on), ShadowToast.getTextOfLatestToast());
        boolean traffic = false;
        for (Overlay o : map.getOverlays()) {
            traffic |= o instanceof TrafficOverlay;
        }
        assertTrue(traffic);

        // the GPS info shows a fix's speed, 3.5 m/s, in km/h
        tab.findViewById(R.id.info).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location moving = new Location(EventBus.getDefault().getStickyEvent(Location.class));
        moving.setSpeed(3.5f);
        moving.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moving);
        settle();
        assertTrue(((TextView) tab.findViewById(R.id.text)).getText().toString().contains(" 12.6\n"));
    }

    @Test
    public void aRoadBlockTappedOnTheMapIsCreatedAndSaysSo() throws Exception {
        // the notices' manager lives for the app process: a new process has none yet (and none
        // of an earlier test's notices queued)
        ReflectionHelpers.setStaticField(Class.forName("de.keyboardsurfer.android.widget.crouton.Manager"), "INSTANCE", null);
        // a Graz user whose settings name the road-block object group
        ObjectNode state = server.state().snapshot();
        ObjectNode user = (ObjectNode) state.path("users").get(0);
        user.put("clientId", UserManager.CLIENT_GRAZ);
        ((ObjectNode) user.path("settings")).put("GrazRoadRestrictionMapObjectGroupId", 22);
        server.state().replace(state);
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 5);
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();

        // the road-block button, then a tap on the map
        View block = tab.findViewById(R.id.mapBlockingPointButton);
        assertEquals(View.VISIBLE, block.getVisibility());
        block.performClick();
        settle();
        MapEventsReceiver taps = ReflectionHelpers.getField(ReflectionHelpers.getField(tab, "mMapManager"), "mEventReceiver");
        taps.singleTapConfirmedHelper(new GeoPoint(56.9500, 24.1100));
        for (int i = 0; i < 50 && !StateBannersTest.shows(tab, R.string.graz_road_block_object_created)
                && !StateBannersTest.shows(tab, R.string.graz_road_block_object_created_fail); i++) {
            settle();
        }
        assertFalse(StateBannersTest.shows(tab, R.string.graz_road_block_object_created_fail));
        assertTrue(StateBannersTest.shows(tab, R.string.graz_road_block_object_created));
        JsonNode created = server.state().snapshot().path("mapObjects");
        assertEquals(22, created.get(created.size() - 1).path("GroupID").asInt());
    }

    /** A GPS fix as the device's location service reports it. */
    public static void feedFix(Context pContext, double pLat, double pLon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(pLat);
        fix.setLongitude(pLon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    public static MapView map(Activity pActivity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) pActivity.findViewById(android.R.id.content)).getChildAt(0);
        return (MapView) root.getChildAt(0);
    }

    /** Draws the screen: osmdroid moves the map (scroller) and asks for tiles while drawing. */
    public static Bitmap draw(Activity pActivity) {
        View v = pActivity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}

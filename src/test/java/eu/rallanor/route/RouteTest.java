package eu.rallanor.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.objects.data.PointMapObject;

/** Routing from the map's long-press menu and an object's menu: from the current location on. */
public class RouteTest extends AppTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    /** Logs in, opens the map at a GPS fix, long presses a bit off the centre and picks the item. */
    private MapView longPressAndPick(int item) throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapTabTest.feedFix(app, 56.9513, 24.1137);
        settle();
        MapView map = MapTabTest.map(tab);
        MapTabTest.draw(tab);
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                long now = SystemClock.uptimeMillis();
                o.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2 + 60,
                        map.getHeight() / 2 - 80, 0), map);
            }
        }
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        return map;
    }

    @Test
    public void routingIsHandedToGoogleMapsFromTheCurrentLocation() throws Exception {
        longPressAndPick(3);
        Intent directions = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().startsWith("http://maps.google.com/maps?saddr=56.951300,24.113700&daddr="));
    }

    @Test
    public void aDestinationChosenOnTheMapIsRoutedAndDrawn() throws Exception {
        // "set destination and route"
        MapView map = longPressAndPick(2);
        assertTrue(road(map).getPoints().size() >= 2);
    }

    @Test
    public void anObjectsMenuRoutesToTheObject() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapTabTest.feedFix(app, 56.9513, 24.1137);
        settle();
        PointMapObject locker = new PointMapObject();
        locker.id = "303";
        locker.setPoint(new GeoPoint(56.9472, 24.1191));
        tab.showObjectInfoDialog(locker);
        settle();
        // "route"
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
        List<GeoPoint> points = road(MapTabTest.map(tab)).getPoints();
        assertEquals(56.9472, points.get(points.size() - 1).getLatitude(), 0.001);
    }

    /** The road the routing drew on the map, once the routing stand-in has answered. */
    private Polyline road(MapView pMap) throws InterruptedException {
        Polyline road = null;
        for (int i = 0; i < 100 && road == null; i++) {
            settle();
            for (Overlay o : pMap.getOverlays()) {
                if (o instanceof FolderOverlay) {
                    for (Overlay item : ((FolderOverlay) o).getItems()) {
                        if (item instanceof Polyline) {
                            road = (Polyline) item;
                        }
                    }
                }
            }
        }
        assertNotNull(road);
        return road;
    }
}

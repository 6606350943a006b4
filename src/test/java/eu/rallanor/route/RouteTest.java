package eu.rallanor.route;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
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

/** Routing from the map's long-press menu: from the current location to the pressed point. */
public class RouteTest extends AppTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    @Test
    public void aDestinationChosenOnTheMapIsRoutedAndDrawn() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapTabTest.feedFix(app, 56.9513, 24.1137);
        settle();
        MapView map = MapTabTest.map(tab);
        MapTabTest.draw(tab);

        // Long press a bit off the centre, then "set destination and route".
        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                long now = SystemClock.uptimeMillis();
                o.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2 + 60,
                        map.getHeight() / 2 - 80, 0), map);
            }
        }
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);

        Polyline road = null;
        for (int i = 0; i < 100 && road == null; i++) {
            settle();
            for (Overlay o : map.getOverlays()) {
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
        assertTrue(road.getPoints().size() >= 2);
    }
}

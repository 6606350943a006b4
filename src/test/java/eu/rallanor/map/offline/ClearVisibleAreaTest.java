package eu.rallanor.map.offline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.cachemanager.CacheManager;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.map.MapTabTest;

/** The map's long-press "Offline map" menu, "Clear visible area": the shown tiles leave the tile cache. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearVisibleAreaTest extends AppTestSupport {

    @Test
    public void clearingTheVisibleAreaRemovesItsCachedTiles() throws Exception {
        MapTabTest.forgetLocationManager();
        login(USER, PASSWORD);
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapView map = MapTabTest.map(tab);
        // Drawing the map downloads its tiles into the cache.
        for (int i = 0; i < 30; i++) {
            MapTabTest.draw(tab);
            settle();
        }
        Point xy = CacheManager.getMapTileFromCoordinates(map.getMapCenter().getLatitude(),
                map.getMapCenter().getLongitude(), map.getZoomLevel());
        MapTile centre = new MapTile(map.getZoomLevel(), xy.x, xy.y);
        TileWriter cache = new TileWriter();
        assertTrue(cache.exists(map.getTileProvider().getTileSource(), centre));

        for (Overlay o : map.getOverlays()) {
            if (o instanceof MapEventsOverlay) {
                long now = SystemClock.uptimeMillis();
                o.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2,
                        map.getHeight() / 2, 0), map);
            }
        }
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(4);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        for (int i = 0; i < 30 && cache.exists(map.getTileProvider().getTileSource(), centre); i++) {
            settle();
        }
        assertFalse(cache.exists(map.getTileProvider().getTileSource(), centre));
    }
}

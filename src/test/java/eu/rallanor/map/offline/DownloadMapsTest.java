package eu.rallanor.map.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.activities.TabLayoutActivity_;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.tileprovider.JSTileSource;

/** Offline maps: the Riga archive downloaded from the menu, then read by the map tab's tile provider. */
public class DownloadMapsTest extends AppTestSupport {

    @Test
    public void downloadedRigaArchiveServesTheMapTiles() throws Exception {
        MapTabTest.forgetLocationManager();
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup().get();
        tabs.onCreateOptionsMenu(new RoboMenu(tabs));
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_download_map);
        Intent next = nextActivity(10);
        assertEquals(DownloadMaps_.class.getName(), next.getComponent().getClassName());

        DownloadMaps_ screen = Robolectric.buildActivity(DownloadMaps_.class, next).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            settle();
        }
        assertFalse(progress.isShowing());
        File archive = new File(Environment.getExternalStorageDirectory(), "Mappost/maps/Riga.zip");
        assertTrue(archive.length() > 0);

        // The map tab opened afterwards reads the archive: a Riga tile at zoom 10 comes from it.
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapTileFileArchiveProvider offline = null;
        Field modules = MapTileProviderArray.class.getDeclaredField("mTileProviderList");
        modules.setAccessible(true);
        for (Object module : (List<?>) modules.get(MapTabTest.map(tab).getTileProvider())) {
            if (module instanceof MapTileFileArchiveProvider) {
                offline = (MapTileFileArchiveProvider) module;
            }
        }
        assertNotNull(offline);
        Method tile = MapTileFileArchiveProvider.class.getDeclaredMethod("getInputStream", MapTile.class, ITileSource.class);
        tile.setAccessible(true);
        InputStream png = (InputStream) tile.invoke(offline, new MapTile(10, 580, 313), new JSTileSource());
        assertNotNull(png);
        png.close();
    }

    @Test
    public void progressDialogStaysClosedWhenTheDownloadEndedWhileAway() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        ActivityController<DownloadMaps_> controller = Robolectric.buildActivity(DownloadMaps_.class).setup();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(0).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the user switches to another app while the archive downloads, and comes back after it ended
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            settle();
        }
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.resume();
        settle();
        assertFalse(progress.isShowing());
    }
}

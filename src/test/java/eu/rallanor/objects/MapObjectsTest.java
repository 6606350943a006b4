package eu.rallanor.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.osmdroid.bonuspack.clustering.StaticCluster;
import org.osmdroid.views.MapView;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncService;
import eu.rallanor.objects.sync.MapObjectSyncService;
import eu.rallanor.objects.tracking.StatusTrackingService_;
import eu.rallanor.tileprovider.MapObjectManager;

/** Object groups chosen on the map tab, their objects on the map, their status, check-in by proximity. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapObjectsTest extends AppTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    /** The map's objects live in a process-wide singleton: the next test is a new process. */
    @After
    public void after() throws Exception {
        Field instance = MapObjectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void choosesGroupsAndShowsTheirObjects() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();

        // the first time, the mark-object button explains the group screen first
        tab.findViewById(R.id.mark_object).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        ExpandableListView list = groups.findViewById(android.R.id.list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.findViewById(R.id.checkBox).performClick();
            // the delivery group is started for the day
            if (row.findViewById(R.id.toggleButton1).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.toggleButton1).performClick();
            }
        }
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        assertEquals(1, group(22).path("userStatus").path("7").asInt());
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        Set<MapObject> shown = MapObjectManager.get(tab).getObjects();
        assertEquals(3, shown.size());

        // at zoom 11 the app's clusterer puts the two bins into one cluster and leaves the locker apart
        MapObjectManager objects = MapObjectManager.get(tab);
        MapView map = ReflectionHelpers.<MapManager>getField(objects, "mManager").getMap();
        map.getController().setZoom(11);
        MapObjectClusterer clusterer = ReflectionHelpers.getField(ReflectionHelpers.getField(objects, "mOverlay"), "mClusterer");
        clusterer.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)), map, false);
        List<StaticCluster> clusters = ReflectionHelpers.getField(clusterer, "mClusters");
        assertEquals(2, clusters.size());
        StaticCluster bins = clusters.get(0).getSize() == 2 ? clusters.get(0) : clusters.get(1);
        StaticCluster locker = clusters.get(0) == bins ? clusters.get(1) : clusters.get(0);
        assertEquals(2, bins.getSize());
        assertEquals("303", ((MapObject) locker.getItem(0).getRelatedObject()).id);

        // the app starts the status tracking service; the device comes within 50 m of the locker
        Intent tracking;
        do {
            tracking = shadowOf(app).getNextStartedService();
        } while (!StatusTrackingService_.class.getName().equals(tracking.getComponent().getClassName()));
        Robolectric.buildService(StatusTrackingService_.class, tracking).create().startCommand(0, 1);
        MapTabTest.feedFix(app, 56.9472, 24.1191);
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        assertEquals("1", locker().path("Attributes").path("Status").asText());
    }

    @Test
    public void showsAnObjectThatHasNoAttributes() throws Exception {
        // the second bin comes from the server without attributes
        ObjectNode root = server.state().snapshot();
        ((ObjectNode) serverObject(root, "302")).remove("Attributes");
        server.state().replace(root);
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        chooseAllGroups(tab);

        assertEquals(3, MapObjectManager.get(tab).getObjects().size());
    }

    @Test
    public void anEditTheServerDidNotTakeIsKeptAndSentAgain() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        chooseAllGroups(tab);

        // both bins get a new status on the device, while the first is deleted on the server
        ObjectNode root = server.state().snapshot();
        ArrayNode serverObjects = (ArrayNode) root.path("objects");
        for (int i = 0; i < serverObjects.size(); i++) {
            if ("301".equals(serverObjects.get(i).path("object_id").asText())) {
                serverObjects.remove(i);
            }
        }
        server.state().replace(root);
        MapObjectDataSource objects = MapObjectDataSource_.getInstance_(app);
        MapObject first = objects.getByObjectId(301);
        MapObject second = objects.getByObjectId(302);
        first.setStatus("1");
        second.setStatus("2");
        objects.save(first, second);
        // the server refuses the update that names the deleted bin
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);

        // the next full sync (the group chooser asks for one) sends the second bin's status again
        for (int i = 0; i < 2; i++) {
            tab.findViewById(R.id.mark_object).performClick();
            runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
            runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            ShadowDialog.getLatestDialog().dismiss();
        }
        assertEquals("2", serverObject(server.state().snapshot(), "302").path("Attributes").path("Status").asText());
    }

    /** Chooses every object group in the group chooser of the mark-object button, as the first test does. */
    private void chooseAllGroups(MapTab_ tab) throws Exception {
        tab.findViewById(R.id.mark_object).performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        ExpandableListView list = groups.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            row.findViewById(R.id.checkBox).performClick();
            if (row.findViewById(R.id.toggleButton1).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.toggleButton1).performClick();
            }
        }
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
    }

    private static JsonNode serverObject(JsonNode pRoot, String pId) {
        for (JsonNode o : pRoot.path("objects")) {
            if (pId.equals(o.path("object_id").asText())) {
                return o;
            }
        }
        return null;
    }

    private JsonNode group(int pId) {
        for (JsonNode g : server.state().snapshot().path("objectGroups")) {
            if (g.path("id").asInt() == pId) {
                return g;
            }
        }
        return null;
    }

    private JsonNode locker() {
        for (JsonNode o : server.state().snapshot().path("objects")) {
            if ("303".equals(o.path("object_id").asText())) {
                return o;
            }
        }
        return null;
    }
}

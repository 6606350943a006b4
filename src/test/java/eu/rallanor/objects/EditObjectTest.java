package eu.rallanor.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import eu.rallanor.AppTestSupport;
import eu.rallanor.MapPostApplication;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.attributes.AttributeView;
import eu.rallanor.dao.DBMapObject;
import eu.rallanor.dao.DBMapObjectDao;
import eu.rallanor.data.ObjectNew;
import eu.rallanor.file.sync.FileSyncService;
import eu.rallanor.json.Json;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncService;
import eu.rallanor.objects.sync.MapObjectSyncService;
import eu.rallanor.task.ObjectAttributeViewActivity_;
import eu.rallanor.task.fragments.ObjectPhotoAct_;
import eu.rallanor.tileprovider.MapObjectManager;
import eu.rallanor.user.settings.sync.UserSettingsSyncService;
import eu.rallanor.utils.MapPostDataLoader_;

/**
 * An object created on the map in a chosen group, renamed, deleted, given photos, moved and duplicated
 * through the object API; the object sync run next brings each change back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditObjectTest extends AppTestSupport {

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
    public void createsRenamesAndDeletesAnObject() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        GeoPoint point = new GeoPoint(56.9500, 24.1100);
        MapManager maps = getMapManager(tab);

        // "create object" offers the groups known locally: the first time it fetches them
        maps.showObjectGroupSelect(point);
        ShadowDialog.getLatestDialog().dismiss();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        maps.showObjectGroupSelect(point);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent create = nextActivity(20);
        assertEquals(ObjectAttributeViewActivity_.class.getName(), create.getComponent().getClassName());

        ObjectAttributeViewActivity_ form = shown(Robolectric.buildActivity(ObjectAttributeViewActivity_.class, create).setup().get());
        ((EditText) form.findViewById(R.id.object_name)).setText("Locker at Tallinas iela 5");
        form.findViewById(R.id.saveObjBtn).performClick();
        JsonNode created = null;
        for (int i = 0; i < 50 && created == null; i++) {
            settle();
            created = object("Locker at Tallinas iela 5");
        }
        assertNotNull(created);
        assertEquals(22, created.path("GroupID").asInt());

        // the object's menu on the map: edit renames it, then delete removes it
        PointMapObject onMap = new PointMapObject();
        onMap.id = created.path("ID").asText();
        onMap.setPoint(point);
        ObjectAttributeViewActivity_ edit = openFromMenu(tab, onMap);
        ((EditText) edit.findViewById(R.id.object_name)).setText("Locker at Tallinas iela 7");
        edit.findViewById(R.id.saveObjBtn).performClick();
        for (int i = 0; i < 50 && object("Locker at Tallinas iela 7") == null; i++) {
            settle();
        }
        assertEquals(created.path("ID"), object("Locker at Tallinas iela 7").path("ID"));
        assertEquals("Locker at Tallinas iela 7", syncedObject(maps, point, created.path("ID").asInt()).path("object_name").asText());

        ObjectAttributeViewActivity_ delete = openFromMenu(tab, onMap);
        delete.findViewById(R.id.deleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && object("Locker at Tallinas iela 7").path("Status").asInt() != -1; i++) {
            settle();
        }
        assertEquals(-1, object("Locker at Tallinas iela 7").path("Status").asInt());
        assertNull(syncedObject(maps, point, created.path("ID").asInt()));
    }

    @Test
    public void createsTheObjectInTheChosenGroupWhenAReadOnlyGroupComesFirst() throws Exception {
        // a group the user may only look at, listed before the editable ones
        ObjectNode state = server.state().snapshot();
        ArrayNode groups = state.withArray("objectGroups");
        ObjectNode lights = groups.get(0).deepCopy();
        lights.put("id", 20).put("name", "Street lights").put("AllowEdits", 0);
        groups.insert(0, lights);
        server.state().replace(state);
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        GeoPoint point = new GeoPoint(56.9500, 24.1100);
        MapManager maps = getMapManager(tab);
        maps.showObjectGroupSelect(point);
        ShadowDialog.getLatestDialog().dismiss();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);

        maps.showObjectGroupSelect(point);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Waste bins", choose.getListView().getAdapter().getItem(0));
        shadowOf(choose.getListView()).performItemClick(0);
        ObjectAttributeViewActivity_ form = shown(Robolectric.buildActivity(ObjectAttributeViewActivity_.class, nextActivity(20)).setup().get());
        ((EditText) form.findViewById(R.id.object_name)).setText("Bin at Tallinas iela 5");
        form.findViewById(R.id.saveObjBtn).performClick();
        JsonNode created = null;
        for (int i = 0; i < 50 && created == null; i++) {
            settle();
            created = object("Bin at Tallinas iela 5");
        }
        assertNotNull(created);
        assertEquals(21, created.path("GroupID").asInt());
    }

    @Test
    public void photosFromTheCameraAndTheGalleryAreUploadedToTheObject() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        PointMapObject onMap = new PointMapObject();
        onMap.id = "501";
        onMap.setPoint(new GeoPoint(56.9513, 24.1137));
        ObjectAttributeViewActivity_ form = openFromMenu(tab, onMap);
        form.findViewById(R.id.picturesAddBtn).performClick();
        ObjectPhotoAct_ photos = Robolectric.buildActivity(ObjectPhotoAct_.class, nextActivity(20)).setup().get();
        settle();

        // the camera writes where it was asked to; the gallery hands back a picture already on the device
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), Color.BLUE);
        shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, null);
        settle();
        shadowOf(photos).clickMenuItem(R.id.addPhoto);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(photos).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File chosen = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/locker.jpg"), Color.GREEN);
        shadowOf(photos).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        settle();
        photos.onBackPressed();
        settle();

        runRequestedSync(FileSyncService.class, "eu.rallanor.file", 10);
        String hash = object("Brivibas iela 1").path("UploadHash").asText();
        assertFalse(hash.isEmpty());
        // the form, opened before the photos had a hash, is saved: the photos stay the object's
        ((EditText) form.findViewById(R.id.object_name)).setText("Brivibas iela 1, locker");
        form.findViewById(R.id.saveObjBtn).performClick();
        for (int i = 0; i < 50 && object("Brivibas iela 1, locker") == null; i++) {
            settle();
        }
        assertEquals(hash, object("Brivibas iela 1, locker").path("UploadHash").asText());
        for (JsonNode upload : server.state().snapshot().path("uploads")) {
            if (upload.path("hash").asText().equals(hash)) {
                // the photo screen uploads each added photo at once and all of them again on saving
                Set<String> pictures = new HashSet<>();
                for (JsonNode file : upload.path("files")) {
                    pictures.add(file.path("data").asText());
                }
                assertEquals(2, pictures.size());
                return;
            }
        }
        throw new AssertionError("No upload " + hash);
    }

    @Test
    public void objectPhotosThatDoNotLoadSayWhy() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // the photos of object 501, as the form's picture button opens them, with the connection gone
        server.stop();
        Robolectric.buildActivity(ObjectPhotoAct_.class, ObjectPhotoAct_.intent(app).object(501).taskId(4).get()).setup();
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            settle();
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void movesAndDuplicatesAnObjectAndTheNextSyncBringsThemBack() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // moving needs the user's object/edit right, from the settings the login syncs
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 5);
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        Field field = MapManager.class.getDeclaredField("mEventReceiver");
        field.setAccessible(true);
        MapEventsReceiver map = (MapEventsReceiver) field.get(getMapManager(tab));
        ObjectNew locker = MapPostDataLoader_.getInstance_(app).createObjNew(22, 24.1100, 56.9500);
        locker.Name = "Locker at Tallinas iela 5";
        MapPostDataLoader_.getInstance_(app).saveObjNew(locker);
        PointMapObject onMap = new PointMapObject();
        onMap.id = locker.ID.toString();
        onMap.name = locker.Name;
        onMap.groupID = 22;
        onMap.setPoint(new GeoPoint(56.9500, 24.1100));

        // move: the menu item, then a tap on the map
        tab.showObjectInfoDialog(onMap);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        map.singleTapConfirmedHelper(new GeoPoint(56.9480, 24.1150));
        for (int i = 0; i < 50 && object(locker.Name).path("GeoJSON_WGS").path("coordinates").path(1).asDouble() != 56.9480; i++) {
            settle();
        }
        assertEquals(24.1150, object(locker.Name).path("GeoJSON_WGS").path("coordinates").path(0).asDouble(), 1e-9);

        // duplicate: the menu item, a tap on the map, then the group of the copy
        tab.showObjectInfoDialog(onMap);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        map.singleTapConfirmedHelper(new GeoPoint(56.9520, 24.1210));
        AlertDialog groups = null;
        for (int i = 0; i < 50 && groups == null; i++) {
            settle();
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            groups = latest.isShowing() && latest.getListView().getCount() > 2 ? latest : null;
        }
        ListAdapter names = groups.getListView().getAdapter();
        int lockers = 0;
        while (!"Parcel lockers".equals(names.getItem(lockers))) {
            lockers++;
        }
        shadowOf(groups.getListView()).performItemClick(lockers);
        List<JsonNode> copies = objects(locker.Name);
        for (int i = 0; i < 50 && copies.size() < 2; i++) {
            settle();
            copies = objects(locker.Name);
        }
        assertEquals(2, copies.size());
        assertEquals(56.9520, copies.get(1).path("GeoJSON_WGS").path("coordinates").path(1).asDouble(), 1e-9);

        // the object sync the duplicate asked for downloads both, the moved one where it was moved
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        DBMapObjectDao stored = ((MapPostApplication) app).getDaoSession().getDBMapObjectDao();
        JsonNode moved = Json.reader(JsonNode.class).readValue(stored.queryBuilder()
                .where(DBMapObjectDao.Properties.ObjectId.eq(locker.ID)).unique().getJsonObject());
        assertEquals(56.9480, moved.path("lat").asDouble(), 1e-9);
        assertNotNull(stored.queryBuilder().where(DBMapObjectDao.Properties.ObjectId.eq(copies.get(1).path("ID").asInt())).unique());
    }

    @Test
    public void duplicateOffersAGroupWithATableFieldWithoutSettings() throws Exception {
        // the lockers group lists one table field more than it has field settings
        ObjectNode state = server.state().snapshot();
        for (JsonNode g : state.path("groupTree")) {
            if ("22".equals(g.path("ID").asText())) {
                ((ObjectNode) g).set("fields_settings", Json.reader(JsonNode.class).<JsonNode>readValue(
                        "{\"Status\": {\"Type\": \"Text\", \"Editable\": 1, \"Name\": \"Status\", \"OrderIndex\": 0}}"));
                ((ObjectNode) g).set("table_fields", Json.reader(JsonNode.class).<JsonNode>readValue("[\"COL_A\", \"COL_B\"]"));
            }
        }
        server.state().replace(state);
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 5);
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        Field field = MapManager.class.getDeclaredField("mEventReceiver");
        field.setAccessible(true);
        MapEventsReceiver map = (MapEventsReceiver) field.get(getMapManager(tab));
        ObjectNew locker = MapPostDataLoader_.getInstance_(app).createObjNew(22, 24.1100, 56.9500);
        locker.Name = "Locker at Tallinas iela 5";
        MapPostDataLoader_.getInstance_(app).saveObjNew(locker);
        PointMapObject onMap = new PointMapObject();
        onMap.id = locker.ID.toString();
        onMap.name = locker.Name;
        onMap.groupID = 22;
        onMap.setPoint(new GeoPoint(56.9500, 24.1100));

        // duplicate: the menu item, a tap on the map, then the groups offered for the copy
        tab.showObjectInfoDialog(onMap);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        map.singleTapConfirmedHelper(new GeoPoint(56.9520, 24.1210));
        AlertDialog groups = null;
        for (int i = 0; i < 50 && groups == null; i++) {
            settle();
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            groups = latest.isShowing() && latest.getListView().getCount() > 2 ? latest : null;
        }
        assertNotNull(groups);
        ListAdapter names = groups.getListView().getAdapter();
        Set<Object> offered = new HashSet<>();
        for (int i = 0; i < names.getCount(); i++) {
            offered.add(names.getItem(i));
        }
        assertTrue(offered.contains("Parcel lockers"));
    }

    @Test
    public void aDuplicateCutOffByTheNetworkHidesTheProgressAndShowsTheError() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        PointMapObject onMap = objectAtBrivibasIela1();

        // duplicate: the menu item, a tap on the map, then the group of the copy
        tab.showObjectInfoDialog(onMap);
        settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(1);
        mapTaps(tab).singleTapConfirmedHelper(new GeoPoint(56.9520, 24.1210));
        AlertDialog groups = null;
        for (int i = 0; i < 50 && groups == null; i++) {
            settle();
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            groups = latest != menu && latest.isShowing() ? latest : null;
        }
        // the stand-in holds its answer (its state locked) until the bar shows, as a device shows it
        // before a server answers; then the network drops
        View bar = tab.findViewById(R.id.progressBar);
        synchronized (server.state()) {
            shadowOf(groups.getListView()).performItemClick(0);
            for (int i = 0; i < 50 && bar.getVisibility() != View.VISIBLE; i++) {
                settle();
            }
            assertEquals(View.VISIBLE, bar.getVisibility());
            server.stop();
        }

        AlertDialog error = shownError(tab);
        assertEquals(View.GONE, bar.getVisibility());
        assertNotNull(error);
    }

    @Test
    public void aMoveTheServerRefusesHidesTheProgressAndSaysSo() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // the app offers the move from the object/edit right the login syncs
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 5);
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        // meanwhile the office withdraws the right on the server
        ObjectNode state = server.state().snapshot();
        ArrayNode rights = (ArrayNode) state.path("users").get(0).path("accessRights");
        for (int i = rights.size() - 1; i >= 0; i--) {
            if ("object/edit".equals(rights.get(i).asText())) {
                rights.remove(i);
            }
        }
        server.state().replace(state);
        PointMapObject onMap = objectAtBrivibasIela1();

        // move: the menu item, then a tap on the map; the stand-in holds its answer until the bar shows
        tab.showObjectInfoDialog(onMap);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        View bar = tab.findViewById(R.id.progressBar);
        synchronized (server.state()) {
            mapTaps(tab).singleTapConfirmedHelper(new GeoPoint(56.9480, 24.1150));
            for (int i = 0; i < 50 && bar.getVisibility() != View.VISIBLE; i++) {
                settle();
            }
            assertEquals(View.VISIBLE, bar.getVisibility());
        }

        AlertDialog error = shownError(tab);
        assertEquals(View.GONE, bar.getVisibility());
        assertNotNull(error);
        assertEquals(tab.getString(R.string.object_not_moved), shadowOf(error).getMessage().toString());
    }

    /** Object 501 of the stand-in's data as the map shows it. */
    private static PointMapObject objectAtBrivibasIela1() {
        PointMapObject onMap = new PointMapObject();
        onMap.id = "501";
        onMap.name = "Brivibas iela 1";
        onMap.groupID = 12;
        onMap.setPoint(new GeoPoint(56.9513, 24.1137));
        return onMap;
    }

    /** Where the map tab sends the user's taps on the map. */
    private static MapEventsReceiver mapTaps(MapTab pTab) throws Exception {
        return ReflectionHelpers.getField(getMapManager(pTab), "mEventReceiver");
    }

    /** The error dialog the map tab shows, once it shows one (null if none within about 5 seconds). */
    private static AlertDialog shownError(MapTab pTab) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            settle();
            AlertDialog latest = (AlertDialog) ShadowDialog.getLatestDialog();
            if (latest.isShowing() && pTab.getString(R.string.error).equals(String.valueOf(shadowOf(latest).getTitle()))) {
                return latest;
            }
        }
        return null;
    }

    /** The object as the object sync stores it, after the sync "create object" on the map asks for. */
    private JsonNode syncedObject(MapManager pMaps, GeoPoint pPoint, int pId) throws Exception {
        pMaps.showObjectGroupSelect(pPoint);
        ShadowDialog.getLatestDialog().dismiss();
        runRequestedSync(MapObjectSyncService.class, "eu.rallanor.mapObject", 10);
        DBMapObject stored = ((MapPostApplication) app).getDaoSession().getDBMapObjectDao().queryBuilder()
                .where(DBMapObjectDao.Properties.ObjectId.eq(pId)).unique();
        return stored == null ? null : Json.reader(JsonNode.class).readValue(stored.getJsonObject());
    }

    private static MapManager getMapManager(MapTab pTab) throws Exception {
        Field field = MapTab.class.getDeclaredField("mMapManager");
        field.setAccessible(true);
        return (MapManager) field.get(pTab);
    }

    private List<JsonNode> objects(String pName) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode o : server.state().snapshot().path("mapObjects")) {
            if (pName.equals(o.path("Name").asText()) && o.path("Status").asInt() != -1) {
                found.add(o);
            }
        }
        return found;
    }

    private static File picture(File pFile, int pColor) throws Exception {
        pFile.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(pColor);
        try (OutputStream out = new FileOutputStream(pFile)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return pFile;
    }

    private ObjectAttributeViewActivity_ openFromMenu(MapTab_ pTab, PointMapObject pObject) throws Exception {
        pTab.showObjectInfoDialog(pObject);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent edit = nextActivity(20);
        return shown(Robolectric.buildActivity(ObjectAttributeViewActivity_.class, edit).setup().get());
    }

    /** The form shows once its load has ended: waits for it as the user does. */
    private static ObjectAttributeViewActivity_ shown(ObjectAttributeViewActivity_ pForm) throws InterruptedException {
        AttributeView fields = (AttributeView) pForm.findViewById(R.id.task_attributes_obj);
        for (int i = 0; i < 50 && fields.getEditObject() == null; i++) {
            settle();
        }
        return pForm;
    }

    private JsonNode object(String pName) {
        for (JsonNode o : server.state().snapshot().path("mapObjects")) {
            if (pName.equals(o.path("Name").asText())) {
                return o;
            }
        }
        return null;
    }
}

package eu.rallanor.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.map.MapManager;
import eu.rallanor.map.MapTabTest;
import eu.rallanor.objects.data.PointMapObject;
import eu.rallanor.objects.sync.MapObjectGroupSyncService;
import eu.rallanor.task.ObjectAttributeViewActivity_;

/** An object created on the map in a chosen group, renamed, then deleted, through the object API. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditObjectTest extends AppTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    @Test
    public void createsRenamesAndDeletesAnObject() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        GeoPoint point = new GeoPoint(56.9500, 24.1100);
        Field field = MapTab.class.getDeclaredField("mMapManager");
        field.setAccessible(true);
        MapManager maps = (MapManager) field.get(tab);

        // "create object" offers the groups known locally: the first time it fetches them
        maps.showObjectGroupSelect(point);
        ShadowDialog.getLatestDialog().dismiss();
        runRequestedSync(MapObjectGroupSyncService.class, "eu.rallanor.mapObjectGroup", 10);
        maps.showObjectGroupSelect(point);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        Intent create = nextActivity(20);
        assertEquals(ObjectAttributeViewActivity_.class.getName(), create.getComponent().getClassName());

        ObjectAttributeViewActivity_ form = Robolectric.buildActivity(ObjectAttributeViewActivity_.class, create).setup().get();
        settle();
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

        ObjectAttributeViewActivity_ delete = openFromMenu(tab, onMap);
        delete.findViewById(R.id.deleteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && object("Locker at Tallinas iela 7").path("Status").asInt() != -1; i++) {
            settle();
        }
        assertEquals(-1, object("Locker at Tallinas iela 7").path("Status").asInt());
    }

    private ObjectAttributeViewActivity_ openFromMenu(MapTab_ pTab, PointMapObject pObject) throws Exception {
        pTab.showObjectInfoDialog(pObject);
        settle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Intent edit = nextActivity(20);
        ObjectAttributeViewActivity_ form = Robolectric.buildActivity(ObjectAttributeViewActivity_.class, edit).setup().get();
        settle();
        return form;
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

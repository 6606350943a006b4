package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Before;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.map.MapTabTest;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OthersListActivityTest extends AppTestSupport {

    @Before
    public void before() throws Exception {
        MapTabTest.forgetLocationManager();
    }

    /** A colleague with a van that drove three points in the last hours. */
    private void addColleague() throws Exception {
        ObjectNode state = server.state().snapshot();
        state.withArray("users").addObject().put("id", 8).put("email", "van@fieldtrack.example").put("password", "van12")
                .put("clientId", 1).put("confirmed", true);
        state.withArray("devices").addObject().put("id", 40).put("userId", 8).put("name", "van-12")
                .put("caption", "Van 12").put("regNumber", "KA-1212");
        double[][] points = {{56.9500, 24.1000}, {56.9550, 24.1100}, {56.9600, 24.1200}};
        for (int i = 0; i < points.length; i++)
            state.withArray("trackerRecords").addObject().put("userId", 8).put("lat", points[i][0]).put("lon", points[i][1])
                    .put("date", LocalDateTime.now().minusMinutes(30 * (points.length - i)).withNano(0).toString().replace('T', ' '))
                    .put("speed", 40).put("distance", 1000 * i);
        server.state().replace(state);
    }

    private static <T extends Overlay> List<T> overlays(List<Overlay> pOverlays, Class<T> pType) {
        List<T> found = new ArrayList<>();
        for (Overlay o : pOverlays) {
            if (pType.isInstance(o))
                found.add(pType.cast(o));
            if (o instanceof FolderOverlay)
                found.addAll(overlays(((FolderOverlay) o).getItems(), pType));
        }
        return found;
    }

    @Test
    public void showsColleagueOnMapAndDrawsHisRoute() throws Exception {
        addColleague();
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();
        MapView map = MapTabTest.map(tab);

        OthersListActivity_ others = Robolectric.buildActivity(OthersListActivity_.class).setup().get();
        ExpandableListView list = others.getExpandableListView();
        for (int i = 0; i < 30 && (list.getExpandableListAdapter() == null || list.getExpandableListAdapter().getGroupCount() == 0); i++)
            settle();
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        for (int i = 0; i < 30 && ((TextView) row.findViewById(R.id.date)).getText().length() == 0; i++)
            settle();
        assertTrue(((TextView) row.findViewById(R.id.lat)).getText().toString().contains("56.96"));
        row.findViewById(R.id.checkbox).performClick();

        others.findViewById(R.id.show_on_map).performClick();
        List<Marker> markers = new ArrayList<>();
        for (int i = 0; i < 30 && markers.isEmpty(); i++) {
            settle();
            markers = overlays(map.getOverlays(), Marker.class);
        }
        assertEquals(56.96, markers.get(0).getPosition().getLatitude(), 1e-6);

        // the route of the last day
        others.findViewById(R.id.show_route).performClick();
        settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        List<Polyline> routes = new ArrayList<>();
        for (int i = 0; i < 30 && routes.isEmpty(); i++) {
            settle();
            routes = overlays(map.getOverlays(), Polyline.class);
        }
        assertEquals(1, routes.size());
        assertEquals(3, routes.get(0).getPoints().size());
    }
}

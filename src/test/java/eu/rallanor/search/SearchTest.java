package eu.rallanor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import eu.midetec.android.search.BookmarkDbAdapter;
import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.search.activity.SearchTabActivity;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.search.data.SearchResultItem;

/** Search from the map tab: results from the search service, drawn on the map, found again in the recents. */
public class SearchTest extends AppTestSupport {

    @Test
    public void aFoundPlaceIsShownAndFoundAgainInTheRecents() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        MapTab_ tab = Robolectric.buildActivity(MapTab_.class).setup().get();
        settle();

        TabActivity search = openSearch(tab);
        Activity searchTab = search.getLocalActivityManager().getCurrentActivity();
        ((EditText) searchTab.findViewById(R.id.query)).setText("Brivibas");
        ListView results = searchTab.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && results.getCount() == 0; i++) {
            settle();
        }
        // Grouped: a header, then its results.
        assertTrue(((SearchResultItem) results.getItemAtPosition(0)).isGroup());
        int at = 1;
        while (!"Brivibas iela 1, Riga".equals(((SearchResultItem) results.getItemAtPosition(at)).getName())) {
            at++;
        }
        shadowOf(results).performItemClick(at);
        returnResult(searchTab, tab);
        assertEquals("Brivibas iela 1, Riga", shownMarker(tab));

        // The recents tab lists it, as the place it was.
        search = openSearch(tab);
        search.getTabHost().setCurrentTab(1);
        ListView recents = search.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
        assertEquals(1, recents.getCount());
        BookmarkDbAdapter bookmarks = new BookmarkDbAdapter(app).open();
        SearchResultData again = bookmarks.getBookmark(recents.getItemIdAtPosition(0));
        bookmarks.close();
        assertEquals("Brivibas iela 1, Riga", again.getName());
        assertEquals("point", again.getGroup().getFormat());
    }

    /** The title of the search marker on the map tab's map. */
    private static String shownMarker(Activity tab) {
        ViewGroup root = (ViewGroup) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
        for (Overlay o : ((MapView) root.getChildAt(0)).getOverlays()) {
            if (o instanceof FolderOverlay) {
                for (Overlay item : ((FolderOverlay) o).getItems()) {
                    if (item instanceof Marker) {
                        return ((Marker) item).getTitle();
                    }
                }
            }
        }
        return null;
    }

    private Intent mRequest;

    private TabActivity openSearch(MapTab_ tab) throws InterruptedException {
        tab.findViewById(R.id.searchButton).performClick();
        Intent intent = nextActivity(5);
        mRequest = intent;
        assertEquals(SearchTabActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchTabActivity.class, intent).setup().get();
    }

    /**
     * Hands the search screen's result to the map tab. The result is read from the tab that set
     * it: under Robolectric a tab's activity has no parent, so it sets its own result.
     */
    private void returnResult(Activity searchTab, MapTab_ tab) throws InterruptedException {
        ShadowActivity shadow = shadowOf(searchTab.getParent() != null ? searchTab.getParent() : searchTab);
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
        shadowOf(tab).receiveResult(mRequest, shadow.getResultCode(), shadow.getResultIntent());
        settle();
    }
}

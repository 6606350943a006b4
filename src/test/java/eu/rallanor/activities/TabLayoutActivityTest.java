package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.user.settings.sync.UserSettingsSyncService;

public class TabLayoutActivityTest extends AppTestSupport {

    @Test
    public void tabsAndMenuFollowServerSettings() throws Exception {
        ObjectNode state = server.state().snapshot();
        ObjectNode settings = (ObjectNode) state.get("users").get(0).get("settings");
        settings.put("MessagingTab", 0);
        settings.put("MenuUpdate", 0);
        server.state().replace(state);

        Intent next = login(USER, PASSWORD);
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, next).setup().get();
        assertEquals(6, tabs.mTabHost.getTabWidget().getTabCount());
        assertTrue(tabs.getCurrentActivity() instanceof MapTab_);
        View messages = tabs.mTabHost.getTabWidget().getChildTabViewAt(2);
        assertEquals(View.VISIBLE, messages.getVisibility());

        assertNotNull(runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 20));
        assertEquals(View.GONE, messages.getVisibility());
        assertEquals(View.VISIBLE, tabs.mTabHost.getTabWidget().getChildTabViewAt(0).getVisibility());

        // what the window does when the user opens the options menu
        RoboMenu options = new RoboMenu(tabs);
        tabs.onCreateOptionsMenu(options);
        assertFalse(options.findItem(R.id.menu_update).isVisible());
        assertTrue(options.findItem(R.id.menu_log_out).isVisible());

        // The Menu tab opens the settings menu, without the hidden item, and goes back to the map.
        tabs.mTabHost.setCurrentTabByTag(TabLayoutActivity.TAB_MENU);
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(MenuTabActivity_.class.getName(), menu.getComponent().getClassName());
        assertEquals(0, tabs.mTabHost.getCurrentTab());
        ListAdapter items = Robolectric.buildActivity(MenuTabActivity_.class, menu).setup().get().getListAdapter();
        String[] all = app.getResources().getStringArray(R.array.settings_menu);
        assertEquals(all.length - 3, items.getCount());
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse(all[5].equals(items.getItem(i)));
        }
    }
}

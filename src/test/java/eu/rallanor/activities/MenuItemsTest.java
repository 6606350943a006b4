package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.view.AboutView;

public class MenuItemsTest extends AppTestSupport {

    private TabLayoutActivity_ tabScreen() throws Exception {
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup().get();
        // what the window does when the user opens the options menu
        tabs.onCreateOptionsMenu(new RoboMenu(tabs));
        return tabs;
    }

    @Test
    public void aboutShowsAboutView() throws Exception {
        TabLayoutActivity_ tabs = tabScreen();
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        assertTrue(shadowOf(about).getView() instanceof AboutView);
    }

    @Test
    public void updateOpensStoreLink() throws Exception {
        TabLayoutActivity_ tabs = tabScreen();
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_update);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=eu.rallanor", store.getDataString());
    }
}

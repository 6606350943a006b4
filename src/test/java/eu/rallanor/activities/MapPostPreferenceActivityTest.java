package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import eu.rallanor.AppTestSupport;
import eu.rallanor.MapPostPref_;
import eu.rallanor.R;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.data.TrackingProfile;
import eu.rallanor.managers.TrackingProfileManager_;

public class MapPostPreferenceActivityTest extends AppTestSupport {

    /** Taps the list preference and picks the entry with the value, as the user does in its dialog. */
    private static void choose(PreferenceActivity screen, String key, String value) throws Exception {
        ListPreference preference = (ListPreference) screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        int position = preference.findIndexOfValue(value);
        settle(); // lays the list out
        items.performItemClick(items.getChildAt(position), position, position);
        settle();
    }

    @Test
    public void profileAndLanguageTakeEffectWhereRead() throws Exception {
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup().get();
        tabs.onCreateOptionsMenu(new RoboMenu(tabs));
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult settings = shadowOf((Activity) tabs).getNextStartedActivityForResult();
        assertEquals(MapPostPreferenceActivity_.class.getName(), settings.intent.getComponent().getClassName());
        ActivityController<MapPostPreferenceActivity_> controller = Robolectric.buildActivity(MapPostPreferenceActivity_.class, settings.intent).setup();

        choose(controller.get(), "tracking_profile", "4");
        assertEquals(TrackingProfile.RARE, TrackingProfileManager_.getInstance_(app).get());
        MapPostPref_ prefs = new MapPostPref_(app);
        assertEquals("600", prefs.min_send_time().get());

        choose(controller.get(), "language", "lv");
        settle();
        assertEquals("lv", prefs.language().get());
        controller.get().onBackPressed();
        ShadowActivity preferences = shadowOf((Activity) controller.get());
        assertEquals(2001, preferences.getResultCode());
        controller.destroy();

        // the tracking sync now runs every 600 s, the send interval of the chosen profile
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(AccountManager_.getInstance_(app).getAccounts().get(0), "eu.rallanor.tracking");
        assertEquals(600, syncs.get(syncs.size() - 1).period);

        // the tab screen reapplies the stored language when the settings screen says it changed
        shadowOf((Activity) tabs).receiveResult(settings.intent, 2001, preferences.getResultIntent());
        assertEquals("lv", app.getResources().getConfiguration().locale.getLanguage());
    }
}

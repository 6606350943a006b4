package eu.rallanor.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.activities.TabLayoutActivity_;

/** The tab screen's "no GPS" and "no internet" banners follow the device's state broadcasts. */
public class StateBannersTest extends AppTestSupport {

    /** The banners' queue is process-wide: the next test starts without this one's banners. */
    @After
    public void clearBanners() {
        Crouton.cancelAllCroutons();
    }

    @Test
    public void bannersFollowGpsAndNetworkState() throws Exception {
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, login(USER, PASSWORD)).setup().get();
        settle();
        assertFalse(shows(tabs, R.string.no_gps));

        // GPS off, then on again: the system's GPS_ENABLED_CHANGE broadcast each time.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", false));
        idle();
        assertTrue(shows(tabs, R.string.no_gps));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE").putExtra("enabled", true));
        idle();
        assertFalse(shows(tabs, R.string.no_gps));

        // Mobile data and Wi-Fi drop: CONNECTIVITY_ACTION.
        assertFalse(shows(tabs, R.string.no_internet));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(shows(tabs, R.string.no_internet));
    }

    @Test
    public void gpsTurnedOffWhileAwayIsShownOnReturn() throws Exception {
        ActivityController<TabLayoutActivity_> controller = Robolectric.buildActivity(TabLayoutActivity_.class,
                login(USER, PASSWORD)).setup();
        settle();
        // the user leaves the app, turns GPS off and comes back, with no task sync running
        controller.pause();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        controller.resume();
        idle();
        assertTrue(shows(controller.get(), R.string.no_gps));
    }

    /** Runs the main thread past the banners' show and hide animations. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Whether the activity's window shows the text, as a banner or any other visible text. */
    public static boolean shows(Activity pActivity, int pText) {
        return shows(pActivity.getWindow().getDecorView(), pActivity.getString(pText));
    }

    private static boolean shows(View pView, String pText) {
        if (pView.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (pView instanceof TextView && pText.contentEquals(((TextView) pView).getText())) {
            return true;
        }
        if (pView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
                if (shows(((ViewGroup) pView).getChildAt(i), pText)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.managers.UserManager_;

public class LogoutTest extends AppTestSupport {

    private TabLayoutActivity_ tabScreen() throws Exception {
        Intent next = login(USER, PASSWORD);
        TabLayoutActivity_ tabs = Robolectric.buildActivity(TabLayoutActivity_.class, next).setup().get();
        tabs.openOptionsMenu();
        return tabs;
    }

    private Intent waitLoggedOut() throws InterruptedException {
        for (int i = 0; i < 50 && UserManager_.getInstance_(app).getLoggedInUser() != null; i++) {
            settle();
        }
        assertNull(UserManager_.getInstance_(app).getLoggedInUser());
        return nextActivity(10);
    }

    @Test
    public void logOutFromMenuReturnsToLogin() throws Exception {
        TabLayoutActivity_ tabs = tabScreen();
        assertTrue(shadowOf((Activity) tabs).clickMenuItem(R.id.menu_log_out));
        assertEquals(Start_.class.getName(), waitLoggedOut().getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void logOutWithPasswordChecksItFirst() throws Exception {
        TabLayoutActivity_ tabs = tabScreen();
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_log_out_password);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog error = null;
        for (int i = 0; i < 100 && error == null; i++) {
            settle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            error = latest != ask && latest.isShowing() ? latest : null;
        }
        assertEquals(app.getString(R.string.invalid_password), shadowOf(error).getMessage());

        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_log_out_password);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(PASSWORD);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Start_.class.getName(), waitLoggedOut().getComponent().getClassName());
    }
}

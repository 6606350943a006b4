package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

public class NewAccountTest extends AppTestSupport {

    @Test
    public void newAccountIsCreatedAndLogsIn() throws Exception {
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        start.findViewById(R.id.new_account).performClick();
        Intent form = shadowOf(start).getNextStartedActivity();
        Activity newAccount = Robolectric.buildActivity(NewAccount_.class, form).setup().get();
        ((EditText) newAccount.findViewById(R.id.email)).setText("new.driver@fieldtrack.example");
        ((EditText) newAccount.findViewById(R.id.pass)).setText("secret1");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        newAccount.findViewById(R.id.send).performClick();
        AlertDialog created = null;
        for (int i = 0; i < 100 && created == null; i++) {
            settle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            created = latest != before && latest.isShowing() ? latest : null;
        }
        assertEquals(app.getString(R.string.info), shadowOf(created).getTitle());
        created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Start_.class.getName(), shadowOf(newAccount).getNextStartedActivity().getComponent().getClassName());
        assertEquals("new.driver@fieldtrack.example", server.state().snapshot().get("users")
                .get(server.state().snapshot().get("users").size() - 1).get("email").asText());

        // The new account is not confirmed yet: the login warns first and goes on after OK.
        Activity login = Robolectric.buildActivity(Start_.class).setup().get();
        ((EditText) login.findViewById(R.id.trackid)).setText("new.driver@fieldtrack.example");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.logIn).performClick();
        AlertDialog warning = null;
        for (int i = 0; i < 100 && warning == null; i++) {
            settle();
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            warning = latest != before && latest.isShowing() && app.getString(R.string.warning).equals(
                    String.valueOf(shadowOf(latest).getTitle())) ? latest : null;
        }
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = nextActivity(100);
        assertNotNull(next);
        assertEquals(TabLayoutActivity_.class.getName(), next.getComponent().getClassName());
    }
}

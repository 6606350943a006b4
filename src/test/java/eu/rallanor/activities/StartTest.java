package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.dao.User;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.user.UserStore_;
import eu.rallanor.utils.PreferenceUtils_;

public class StartTest extends AppTestSupport {

    /** The latest dialog before the last clickLogIn pressed the button. */
    private AlertDialog mBefore;

    private Activity clickLogIn(String user, String password) {
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        mBefore = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) start.findViewById(R.id.trackid)).setText(user);
        ((EditText) start.findViewById(R.id.password)).setText(password);
        start.findViewById(R.id.logIn).performClick();
        return start;
    }

    /** The message of the next dialog after before, progress dialogs aside (null after ~10 s). */
    private CharSequence nextDialogMessage(AlertDialog before) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                return shadowOf(dialog).getMessage();
            }
        }
        return null;
    }

    private User loggedInUser() {
        return UserManager_.getInstance_(app).getLoggedInUser();
    }

    @Test
    public void logInOpensTabScreenAndStoresUser() throws Exception {
        Intent next = login(USER, PASSWORD);
        assertEquals(TabLayoutActivity_.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(TabLayoutActivity_.START_TRACKING_EXTRA, false));
        User user = loggedInUser();
        assertEquals(USER, user.getUsername());
        assertEquals(PASSWORD, user.getPlainPassword());
        assertTrue(UserStore_.getInstance_(app).load().contains(USER));
        assertEquals(USER, PreferenceUtils_.getInstance_(app).getLastUser());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        clickLogIn(USER, "wrong");
        assertEquals("Wrong e-mail or password", String.valueOf(nextDialogMessage(mBefore)));
        assertNull(loggedInUser());
    }

    @Test
    public void emptyUsernameIsRefused() throws Exception {
        clickLogIn("", PASSWORD);
        assertNull(nextActivity(10));
        assertEquals("", PreferenceUtils_.getInstance_(app).getLastUser());
    }

    @Test
    public void offlineLoginChecksStoredHash() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        UserManager_.getInstance_(app).logout();
        for (int i = 0; i < 50 && loggedInUser() != null; i++) {
            settle();
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        server.stop();

        clickLogIn(USER, "wrong");
        assertEquals(app.getString(R.string.invalid_password), String.valueOf(nextDialogMessage(mBefore)));
        assertNull(loggedInUser());

        assertEquals(TabLayoutActivity_.class.getName(), login(USER, PASSWORD).getComponent().getClassName());
        assertEquals(USER, loggedInUser().getUsername());
    }

    @Test
    public void lastUserIsLoggedInAutomatically() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        Robolectric.buildActivity(Start_.class).setup();
        Intent next = nextActivity(50);
        assertEquals(TabLayoutActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void forgotPasswordShowsServerAnswer() throws Exception {
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start.findViewById(R.id.forgot_password).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = findEditText(ask.findViewById(android.R.id.custom));
        email.setText(USER);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("A link to set a new password was sent to " + USER, String.valueOf(nextDialogMessage(ask)));
        assertEquals(USER, server.state().snapshot().get("passwordResets").get(0).get("email").asText());
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void googleAccountLogsInWithItsToken() throws Exception {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        Account google = new Account(USER, "com.google");
        shadowOf(accounts).addAccount(google);
        accounts.setAuthToken(google, "oauth2:email", "google-token-1");
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        start.findViewById(R.id.googleLogIn).performClick();
        Intent next = nextActivity(100);
        assertEquals(TabLayoutActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(USER, loggedInUser().getUsername());
    }

    @Test
    public void googleTokenNotIssuedForTheAccountIsRefused() throws Exception {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        Account google = new Account(USER, "com.google");
        shadowOf(accounts).addAccount(google);
        accounts.setAuthToken(google, "oauth2:email", "made-up-token");
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start.findViewById(R.id.googleLogIn).performClick();
        assertEquals("Google sign-in failed", String.valueOf(nextDialogMessage(before)));
        assertNull(loggedInUser());
    }

    @Test
    public void rememberedUsernamesArePickedAndDeleted() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        UserManager_.getInstance_(app).logout();
        for (int i = 0; i < 50 && loggedInUser() != null; i++) {
            settle();
        }
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        settle();
        ((EditText) start.findViewById(R.id.trackid)).setText("");
        start.findViewById(R.id.more_logins).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(0);
        assertEquals(USER, ((EditText) start.findViewById(R.id.trackid)).getText().toString());

        start.findViewById(R.id.more_logins).performClick();
        list = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = list.getListView();
        shadowOf(items).populateItems();
        items.getOnItemLongClickListener().onItemLongClick(items, items.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(UserStore_.getInstance_(app).load().contains(USER));
        assertEquals("", ((EditText) start.findViewById(R.id.trackid)).getText().toString());
    }

    @Test
    public void languageChoiceIsStoredAndScreenRecreated() throws Exception {
        Activity start = Robolectric.buildActivity(Start_.class).setup().get();
        start.findViewById(R.id.language).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("lv", PreferenceUtils_.getInstance_(app).getLanguage());
        assertEquals("lv", app.getResources().getConfiguration().locale.getLanguage());
        assertTrue(start.isFinishing() || start.isDestroyed());
    }
}

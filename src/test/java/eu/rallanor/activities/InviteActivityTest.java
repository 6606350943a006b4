package eu.rallanor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import com.android.internal.telephony.ISms;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.managers.UserManager_;

public class InviteActivityTest extends AppTestSupport {

    private static final String PARTNER = "partner@carrier.example";

    /** A user of another organisation, who joins the driver only through an invite. */
    private void addPartner() throws Exception {
        ObjectNode state = server.state().snapshot();
        state.withArray("users").addObject().put("id", 9).put("email", PARTNER).put("password", "partner9")
                .put("clientId", 2).put("confirmed", true);
        server.state().replace(state);
    }

    /** One contact in the phone book, with an e-mail address and a phone number. */
    private void addContact() {
        RoboCursor contacts = new RoboCursor();
        contacts.setColumnNames(Arrays.asList(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME));
        contacts.setResults(new Object[][] {{"1", "Peter Partner"}});
        RoboCursor emails = new RoboCursor();
        emails.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA1));
        emails.setResults(new Object[][] {{"Peter Partner", PARTNER}});
        RoboCursor phones = new RoboCursor();
        phones.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        phones.setResults(new Object[][] {{"Peter Partner", "+37120000009"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emails);
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phones);
    }

    /** Ticks the first row of the contacts dialog and presses Done. */
    private static void pickFirstContact(Dialog pContacts) throws InterruptedException {
        ListView list = (ListView) pContacts.findViewById(R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++)
            settle();
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.checkbox).performClick();
        pContacts.findViewById(R.id.done).performClick();
    }

    private static JsonNode invite(JsonNode pState) {
        return pState.path("invites").path(0);
    }

    @After
    public void forgetSmsService() {
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
    }

    @Test
    public void inviterWithdrawsSentInvite() throws Exception {
        addPartner();
        ObjectNode state = server.state().snapshot();
        state.withArray("invites").addObject().put("id", "5").put("inviter_email", USER).put("invitee_email", PARTNER)
                .put("send_time", "2024-03-01 10:00:00").put("receive_time", "").put("confirmed", "");
        server.state().replace(state);
        assertNotNull(login(USER, PASSWORD));

        InviteActivity_ activity = Robolectric.buildActivity(InviteActivity_.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++)
            settle();
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 30 && list.getAdapter().getCount() > 0; i++)
            settle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, server.state().snapshot().path("invites").size());
        // the invitation dialog tells what was done
        assertEquals("The invitation is withdrawn", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void invitesFromContactsBySmsAndPartnerAccepts() throws Exception {
        addPartner();
        addContact();
        // a phone that sends SMS
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new ISms.Default());
        assertNotNull(login(USER, PASSWORD));

        InviteActivity_ activity = Robolectric.buildActivity(InviteActivity_.class,
                InviteActivity_.intent(app).new_invite(true).get()).setup().get();
        settle();
        // the first-visit note comes first; its button opens the invite dialog
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Dialog invite = ShadowDialog.getLatestDialog();

        invite.findViewById(R.id.contacts).performClick();
        pickFirstContact(ShadowDialog.getLatestDialog());
        assertEquals(PARTNER, ((EditText) invite.findViewById(R.id.code)).getText().toString());
        invite.findViewById(R.id.send).performClick();
        for (int i = 0; i < 30 && server.state().snapshot().path("invites").size() == 0; i++)
            settle();
        assertEquals(PARTNER, invite(server.state().snapshot()).path("invitee_email").asText());

        // the same contact by SMS, with the download link
        activity.findViewById(R.id.invite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sms).performClick();
        pickFirstContact(ShadowDialog.getLatestDialog());
        assertEquals("+37120000009", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        String sms = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertTrue(sms, sms.contains("http://download.example/app"));

        // the partner logs in on this phone, finds the invite among the received ones and accepts it
        UserManager_.getInstance_(app).logout();
        settle();
        shadowOf(app).clearNextStartedActivities();
        assertNotNull(login(PARTNER, "partner9"));
        activity = Robolectric.buildActivity(InviteActivity_.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++)
            settle();
        assertEquals(1, list.getAdapter().getCount());
        // not answered yet
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.not_confirmed), ((TextView) row.findViewById(R.id.status)).getText().toString());
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        for (int i = 0; i < 30 && !"1".equals(invite(server.state().snapshot()).path("confirmed").asText()); i++)
            settle();
        assertEquals("1", invite(server.state().snapshot()).path("confirmed").asText());
        settle();
        assertEquals("The invitation is accepted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // the partner changes mind and rejects it; the list fetched again still shows it, rejected
        shadowOf(list).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 30 && !"0".equals(invite(server.state().snapshot()).path("confirmed").asText()); i++)
            settle();
        activity = Robolectric.buildActivity(InviteActivity_.class).setup().get();
        list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++)
            settle();
        row = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.rejected), ((TextView) row.findViewById(R.id.status)).getText().toString());
    }

    /** Opens the invite screen as the menu's "new invite" does and returns its invite dialog. */
    private Dialog inviteDialog() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        Robolectric.buildActivity(InviteActivity_.class, InviteActivity_.intent(app).new_invite(true).get()).setup();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void invitesEachTypedAddressAsTyped() throws Exception {
        addPartner();
        Dialog invite = inviteDialog();
        ((EditText) invite.findViewById(R.id.code)).setText(PARTNER + ", other@carrier.example");
        invite.findViewById(R.id.send).performClick();
        for (int i = 0; i < 30 && server.state().snapshot().path("invites").size() < 2; i++)
            settle();
        JsonNode invites = server.state().snapshot().path("invites");
        assertEquals(2, invites.size());
        assertEquals(PARTNER, invites.path(0).path("invitee_email").asText());
        assertEquals("other@carrier.example", invites.path(1).path("invitee_email").asText());
    }

    @Test
    public void tickedContactStaysTickedWhenItsRowIsShownAgain() throws Exception {
        addPartner();
        addContact();
        Dialog invite = inviteDialog();
        invite.findViewById(R.id.contacts).performClick();
        Dialog contacts = ShadowDialog.getLatestDialog();
        ListView list = (ListView) contacts.findViewById(R.id.list);
        for (int i = 0; i < 30 && list.getAdapter().getCount() == 0; i++)
            settle();
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        // the list draws the row again, e.g. after scrolling
        assertTrue(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).isChecked());
        contacts.findViewById(R.id.done).performClick();
        assertEquals(PARTNER, ((EditText) invite.findViewById(R.id.code)).getText().toString());
    }

    @Test
    public void keyboardSendInvitesOnceAndClosesTheDialog() throws Exception {
        addPartner();
        Dialog invite = inviteDialog();
        EditText address = (EditText) invite.findViewById(R.id.code);
        address.setText(PARTNER);
        address.onEditorAction(EditorInfo.IME_ACTION_SEND);
        for (int i = 0; i < 30 && server.state().snapshot().path("invites").size() == 0; i++)
            settle();
        for (int i = 0; i < 10; i++)
            settle();
        assertFalse(invite.isShowing());
        assertEquals("The invitation is sent to " + PARTNER, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

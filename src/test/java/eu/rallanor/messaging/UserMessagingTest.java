package eu.rallanor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.filebrowser.FileBrowser_;
import eu.rallanor.managers.UserManager_;
import eu.rallanor.messaging.data.UserMessage;
import eu.rallanor.messaging.activities.RecepientsActivity_;
import eu.rallanor.messaging.activities.UserMessageActivity_;

public class UserMessagingTest extends AppTestSupport {

    /** A second user of the same organisation, with a device of its own. */
    private void addSecondUser() throws Exception {
        ObjectNode state = server.state().snapshot();
        ObjectNode user = state.withArray("users").addObject();
        user.put("id", 8).put("email", "dispatcher@fieldtrack.example").put("password", "disp123")
                .put("username", "dispatcher@fieldtrack.example").put("clientId", 1).put("confirmed", true)
                .put("fileUser", "disp8").put("filePassword", "files8");
        state.withArray("devices").addObject().put("id", 40).put("userId", 8).put("name", "dispatcher-phone")
                .put("caption", "Dispatcher");
        server.state().replace(state);
    }

    @Test
    public void sendsTextWithFileToJoinedUser() throws Exception {
        addSecondUser();
        assertNotNull(login(USER, PASSWORD));

        RecepientsActivity_ recepients = Robolectric.buildActivity(RecepientsActivity_.class).setup().get();
        settle();
        ListView list = recepients.getListView();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(recepients).getNextStartedActivity();

        UserMessageActivity_ chat = Robolectric.buildActivity(UserMessageActivity_.class, open).setup().get();
        settle();
        // attach a picture from the file browser, as the "File" item of the attach dialog opens it
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        writeFile(new File(dir, "gate.jpg"), "JPEG gate");
        writeFile(new File(dir, "yard.jpg"), "JPEG yard");
        chat.findViewById(R.id.add_files).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult browse = shadowOf(chat).getNextStartedActivityForResult();
        FileBrowser_ browser = Robolectric.buildActivity(FileBrowser_.class, browse.intent).setup().get();
        GridView gallery = (GridView) browser.findViewById(R.id.gallery);
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            View item = gallery.getAdapter().getView(i, null, gallery);
            if ("gate.jpg".equals(((TextView) item.findViewById(R.id.f_d_name)).getText().toString()))
                gallery.performItemClick(item, i, i);
        }
        browser.findViewById(R.id.view_summary).performClick();
        shadowOf(chat).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);

        ((EditText) chat.findViewById(R.id.message)).setText("Gate code is 4411");
        chat.findViewById(R.id.send).performClick();
        for (int i = 0; i < 30 && server.state().snapshot().path("messages").size() == 0; i++)
            settle();

        JsonNode m = server.state().snapshot().path("messages").path(0);
        assertEquals("Gate code is 4411", m.path("text").asText());
        assertEquals(40, m.path("receiver_device_id").asInt());
        JsonNode upload = null;
        for (JsonNode u : server.state().snapshot().path("uploads"))
            if (u.path("hash").asText().equals(m.path("pictures_upload_id").asText()))
                upload = u;
        assertEquals("gate.jpg", upload.path("files").path(0).path("name").asText());

        // the dispatcher logs in on this phone and finds the message in the driver's conversation
        UserManager_.getInstance_(app).logout();
        settle();
        shadowOf(app).clearNextStartedActivities();
        assertNotNull(login("dispatcher@fieldtrack.example", "disp123"));
        recepients = Robolectric.buildActivity(RecepientsActivity_.class).setup().get();
        settle();
        shadowOf(recepients.getListView()).performItemClick(0);
        open = shadowOf(recepients).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("new_messages", 0));
        chat = Robolectric.buildActivity(UserMessageActivity_.class, open).setup().get();
        for (int i = 0; i < 30 && chat.getListView().getAdapter().getCount() < 2; i++)
            settle();
        ListAdapter shown = chat.getListView().getAdapter();
        UserMessage last = (UserMessage) shown.getItem(shown.getCount() - 1);
        assertEquals("Gate code is 4411", last.message);
        assertEquals(m.path("pictures_upload_id").asText(), last.picturesUploadURL);
    }

    @Test
    public void showMoreLoadsOlderMessages() throws Exception {
        addSecondUser();
        ObjectNode state = server.state().snapshot();
        state.withArray("devices").addObject().put("id", 41).put("userId", 7).put("name", "driver-phone");
        for (int i = 1; i <= 5; i++)
            state.withArray("messages").addObject().put("id", i).put("sender_device_id", 40)
                    .put("receiver_device_id", 41).put("text", "Stop " + i).put("send_time", "2024-03-0" + i + " 08:00:00")
                    .put("receive_time", "2024-03-0" + i + " 09:00:00").put("objectsIDs", "");
        server.state().replace(state);
        assertNotNull(login(USER, PASSWORD));

        Intent open = UserMessageActivity_.intent(app).caption("Dispatcher").other_id(40).get();
        UserMessageActivity_ chat = Robolectric.buildActivity(UserMessageActivity_.class, open).setup().get();
        ListView list = chat.getListView();
        for (int i = 0; i < 30 && list.getAdapter().getCount() < 4; i++)
            settle();
        assertEquals("Stop 3", ((UserMessage) list.getAdapter().getItem(1)).message);

        list.getAdapter().getView(0, null, list).performClick();
        for (int i = 0; i < 30 && list.getAdapter().getCount() < 6; i++)
            settle();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Stop 1", ((UserMessage) list.getAdapter().getItem(1)).message);
        assertEquals("Stop 5", ((UserMessage) list.getAdapter().getItem(5)).message);
    }

    @Test
    public void aSendThatFailsDoesNotListThePreviousMessageAgain() throws Exception {
        addSecondUser();
        assertNotNull(login(USER, PASSWORD));
        Intent open = UserMessageActivity_.intent(app).caption("Dispatcher").other_id(40).get();
        UserMessageActivity_ chat = Robolectric.buildActivity(UserMessageActivity_.class, open).setup().get();
        settle();
        ListView list = chat.getListView();
        EditText box = (EditText) chat.findViewById(R.id.message);
        box.setText("Gate code is 4411");
        chat.findViewById(R.id.send).performClick();
        for (int i = 0; i < 30 && list.getAdapter().getCount() < 2; i++)
            settle();
        // the "show more" row and the message
        assertEquals(2, list.getAdapter().getCount());

        // the connection is gone when the next message is sent
        server.stop();
        box.setText("On my way");
        chat.findViewById(R.id.send).performClick();
        for (int i = 0; i < 50 && !chat.findViewById(R.id.send).isClickable(); i++)
            settle();
        settle();
        assertEquals(2, list.getAdapter().getCount());
        // the user is told, and the message is back in the box to send again
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("On my way", box.getText().toString());
    }

    @Test
    public void enterInTheMessageBoxSendsTheMessageAndItsFileOnce() throws Exception {
        addSecondUser();
        assertNotNull(login(USER, PASSWORD));
        Intent open = UserMessageActivity_.intent(app).caption("Dispatcher").other_id(40).get();
        UserMessageActivity_ chat = Robolectric.buildActivity(UserMessageActivity_.class, open).setup().get();
        settle();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        writeFile(new File(dir, "gate.jpg"), "JPEG gate");
        chat.findViewById(R.id.add_files).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult browse = shadowOf(chat).getNextStartedActivityForResult();
        FileBrowser_ browser = Robolectric.buildActivity(FileBrowser_.class, browse.intent).setup().get();
        GridView gallery = (GridView) browser.findViewById(R.id.gallery);
        gallery.performItemClick(gallery.getAdapter().getView(0, null, gallery), 0, 0);
        browser.findViewById(R.id.view_summary).performClick();
        shadowOf(chat).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);

        // Enter on the keyboard, pressed once
        EditText box = (EditText) chat.findViewById(R.id.message);
        box.requestFocus();
        box.setText("Photo of the gate");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        for (int i = 0; i < 50 && !chat.findViewById(R.id.send).isClickable(); i++)
            settle();
        for (int i = 0; i < 10; i++)
            settle();
        assertEquals(1, server.state().snapshot().path("messages").size());
        assertEquals(1, server.state().snapshot().path("uploads").size());
    }

    private static void writeFile(File pFile, String pText) throws Exception {
        try (FileOutputStream out = new FileOutputStream(pFile)) {
            out.write(pText.getBytes("UTF-8"));
        }
    }
}

package eu.rallanor.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.AppTestSupport;
import eu.rallanor.R;
import eu.rallanor.db.MessageDB;
import eu.rallanor.messaging.activities.ServerMessageActivity_;
import eu.rallanor.messaging.data.ServerMessage;

public class ServerMessageActivityTest extends AppTestSupport {

    private JsonNode trackerMessages(int pCount) throws InterruptedException {
        for (int i = 0; i < 50 && server.state().snapshot().path("trackerMessages").size() < pCount; i++)
            settle();
        return server.state().snapshot().path("trackerMessages");
    }

    @Test
    public void sendsTextAndAnswersQuestionOverTcp() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        // the tracker address as the settings screen stores it
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IP_address", "gps.fieldtrack.example").commit();
        // a yes/no question from the dispatcher, as the message store holds it
        SQLiteDatabase db = new MessageDB(app).getWritableDatabase();
        ContentValues question = new ContentValues();
        question.put("message", "Can you take the 14:00 pickup?");
        question.put("sender", -1);
        question.put("date", 1700000000000L);
        question.put("id", 77);
        question.put("type", 2);
        question.put("answered", 0);
        question.put("receivedDate", 1700000000000L);
        db.insert("messages", null, question);
        db.close();

        ServerMessageActivity_ activity = Robolectric.buildActivity(ServerMessageActivity_.class).setup().get();
        ((EditText) activity.findViewById(R.id.message)).setText("Arrived at the depot");
        activity.findViewById(R.id.send).performClick();
        JsonNode sent = trackerMessages(1).path(0);
        assertEquals(7, sent.path("userId").asInt());
        assertEquals(1, sent.path("type").asInt());
        assertEquals("Arrived at the depot", sent.path("text").asText());
        ListView list = activity.getListView();
        for (int i = 0; i < 30 && list.getAdapter().getCount() < 2; i++)
            settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Arrived at the depot", ((ServerMessage) list.getAdapter().getItem(1)).message);

        // yes on the question, with a comment
        list.getAdapter().getView(0, null, list).findViewById(R.id.yes).performClick();
        settle();
        Dialog answer = ShadowDialog.getLatestDialog();
        ((EditText) answer.findViewById(R.id.message)).setText("after lunch");
        answer.findViewById(R.id.sendDialog).performClick();
        JsonNode answered = trackerMessages(2).path(1);
        assertEquals(2, answered.path("type").asInt());
        assertEquals(77, answered.path("messageId").asInt());
        assertEquals(1, answered.path("answer").asInt());
        assertEquals("after lunch", answered.path("text").asText());
        for (int i = 0; i < 30 && ((ServerMessage) list.getAdapter().getItem(0)).answered == 0; i++)
            settle();
        assertEquals(1, ((ServerMessage) list.getAdapter().getItem(0)).answered);
    }

    @Test
    public void sendWithAnEmptyMessageBoxSendsNothing() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IP_address", "gps.fieldtrack.example").commit();
        ServerMessageActivity_ activity = Robolectric.buildActivity(ServerMessageActivity_.class).setup().get();
        activity.findViewById(R.id.send).performClick();
        ((EditText) activity.findViewById(R.id.message)).setText("Arrived at the depot");
        activity.findViewById(R.id.send).performClick();
        JsonNode sent = trackerMessages(2);
        assertEquals(1, sent.size());
        assertEquals("Arrived at the depot", sent.path(0).path("text").asText());
    }
}

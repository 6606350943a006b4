package stubs.server;

/*
 * Checks the stand-in server's HTTP contract on free ports, with plain HTTP clients (no app classes).
 */

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StandInServerTest {

    private StandInServer mServer;
    private String mBase;

    @Before
    public void setUp() throws IOException {
        mServer = StandInServer.create();
        mBase = "http://" + System.getProperty("standin.address", "127.0.0.1") + ":" + mServer.start(0, -1, -1, -1).http;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void legacyLoginChecksThePasswordAndAStatusChangeComesBackInTheNextSync() throws IOException {
        String login = "info={\"action\":\"login\",\"email\":\"driver@fieldtrack.example\",\"pass\":\"%s\",\"gcmid\":\"\"}";
        assertEquals(0, post("/server_side/version/1/index.php", String.format(login, "wrong"), null, null).path("Status").asInt());
        assertEquals(1, post("/server_side/version/1/index.php", String.format(login, "driver123"), null, null).path("Status").asInt());

        String auth = "Basic " + java.util.Base64.getEncoder().encodeToString("driver@fieldtrack.example:driver123".getBytes(StandardCharsets.UTF_8));
        JsonNode update = post("/api/task/bulk_update", "{\"102\":[{\"ID\":102,\"StatusID\":4,\"UpdatedDate\":\"2030-01-01 10:00:00\"}]}",
                "application/json", auth);
        assertTrue(update.path("Success").asBoolean());
        JsonNode sync = post("/api/task/get_by_modification_date", "Date=2026-01-01 00:00:00", "application/x-www-form-urlencoded", auth);
        JsonNode task = sync.path("Tasks").get(0);
        assertEquals(102, task.path("ID").asInt());
        assertEquals(4, task.path("StatusID").asInt());
    }

    private JsonNode post(String pPath, String pBody, String pType, String pAuth) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(mBase + pPath).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", pType == null ? "application/x-www-form-urlencoded" : pType);
        if (pAuth != null)
            c.setRequestProperty("Authorization", pAuth);
        try (OutputStream out = c.getOutputStream()) {
            out.write(pBody.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new ObjectMapper().readTree(in);
        }
    }
}

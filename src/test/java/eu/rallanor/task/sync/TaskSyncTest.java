package eu.rallanor.task.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.content.ContentResolver;

import com.fasterxml.jackson.databind.JsonNode;
import android.accounts.Account;
import android.content.ContentResolver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.robolectric.Robolectric;

import eu.rallanor.AppTestSupport;
import eu.rallanor.accounts.AccountManager;
import eu.rallanor.accounts.AccountManager_;
import eu.rallanor.service.ForceSyncService_;
import eu.rallanor.task.TaskDataSource;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.data.Task;
import eu.rallanor.user.settings.sync.UserSettingsSyncService;

import java.time.LocalDate;

/**
 * Task synchronisation as the app starts it: the syncs it requests at login and on a save, each
 * run as the system runs them, through the authority's sync service.
 */
public class TaskSyncTest extends AppTestSupport {

    private static final String AUTHORITY = "eu.rallanor.task";

    /** Yesterday noon: within the days the first sync after a login looks back. */
    private static final String RECENTLY = LocalDate.now().minusDays(1) + " 12:00:00";

    @Test
    public void serverChangeIsDownloadedAndLocalChangeUploaded() throws Exception {
        changeOnServer(102, "Pick up documents at Brivibas iela 1", RECENTLY, 7);
        loginAndSync();
        TaskDataSource tasks = TaskDataSource_.getInstance_(app);
        assertEquals("Pick up documents at Brivibas iela 1", tasks.getByTaskId(102).getName());

        // changed in the app: the save asks for an upload at once
        Task task = tasks.getByTaskId(102);
        task.setName("Pick up documents, gate code 1234");
        tasks.save(true, true, task);
        runRequestedSync(TaskSyncService.class, AUTHORITY, 5);
        assertEquals("Pick up documents, gate code 1234", server.state().task(102).path("Name").asText());
    }

    @Test
    public void conflictingLocalChangeGivesWayToServerCopy() throws Exception {
        changeOnServer(103, "Inspect the meter", RECENTLY, 7);
        loginAndSync();
        TaskDataSource tasks = TaskDataSource_.getInstance_(app);

        // the dispatcher changes the task later than the driver's edit below is dated
        changeOnServer(103, "Changed by the dispatcher", "2099-01-01 00:00:00", 8);
        Task task = tasks.getByTaskId(103);
        task.setName("Changed by the driver");
        tasks.save(true, true, task);
        runRequestedSync(TaskSyncService.class, AUTHORITY, 5);

        assertEquals("Changed by the dispatcher", server.state().task(103).path("Name").asText());
        assertEquals("Changed by the dispatcher", tasks.getByTaskId(103).getName());
    }

    @Test
    public void forceSyncServiceTurnsSyncOnButLeavesTasksToRequests() throws Exception {
        ContentResolver.setMasterSyncAutomatically(false);
        Robolectric.buildService(ForceSyncService_.class).create().startCommand(0, 1);
        AccountManager accounts = AccountManager_.getInstance_(app);
        for (int i = 0; i < 50 && (accounts.getAccounts().isEmpty()
                || !ContentResolver.getSyncAutomatically(accounts.getAccounts().get(0), "eu.rallanor.file")); i++) {
            settle();
        }
        Account account = accounts.getAccounts().get(0);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, "eu.rallanor.settings"));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
    }

    @Test
    public void taskSentWithoutRouteOrOtherObjectsKeepsItsTargetAndAttributes() throws Exception {
        // the server sends null rather than an empty list for a task with no route or other objects
        ObjectNode state = server.state().snapshot();
        for (JsonNode t : state.get("tasks")) {
            if (t.get("ID").asLong() == 101) {
                ((ObjectNode) t).putNull("RouteID").putNull("OtherObjectID").put("UpdatedDate", RECENTLY);
            }
        }
        server.state().replace(state);
        loginAndSync();

        Task task = TaskDataSource_.getInstance_(app).getByTaskId(101);
        assertEquals("Brivibas iela 1", task.getTarget().get(0).name);
        assertEquals(2d, task.unitsRequired, 0d);
        String row = task.getValues().getRows(701).iterator().next();
        assertEquals("Reception desk", task.getValues().getColumnGroupValueMap("701", row).getValues("1", "4345").get(0));
    }

    /** Logs in and runs the settings and task syncs the login requests (the task sync 3 s later). */
    private void loginAndSync() throws Exception {
        assertNotNull(login(USER, PASSWORD));
        runRequestedSync(UserSettingsSyncService.class, "eu.rallanor.settings", 5);
        runRequestedSync(TaskSyncService.class, AUTHORITY, 30);
    }

    private void changeOnServer(long id, String name, String updated, int userId) {
        ObjectNode state = server.state().snapshot();
        for (JsonNode t : state.get("tasks")) {
            if (t.get("ID").asLong() == id) {
                ((ObjectNode) t).put("Name", name).put("UpdatedDate", updated).put("UpdatedUserID", userId);
            }
        }
        server.state().replace(state);
    }
}

package eu.rallanor.ibksbeacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obvetor.ibks_sdk.scanner.ASResultParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import eu.rallanor.R;
import eu.rallanor.activities.MapTab_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTestSupport;
import eu.rallanor.task.data.Task;

/**
 * iBeacon watch: for a user of the LVM ZDZ organisation whose beacon UUID the server names, the
 * map tab starts BeaconTaskService_, which scans BLE; the beacon's advertisements reach the app's
 * scan callback. Far from the beacon, or without it, for six minutes marks the started sub-task as
 * a problem. The watch's package is instrumented so that its clock is the one the test moves on.
 */
@Config(instrumentedPackages = "eu.rallanor.ibksbeacon")
public class BeaconTaskServiceTest extends TaskTestSupport {

    private static final String BEACON = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    /** A sub-task of type 4 (problem time in fragment 4332), started. */
    private static final int TASK = 111;

    private ServiceController<BeaconTaskService_> mService;

    @After
    public void stopWatch() {
        if (mService != null) {
            mService.destroy();
        }
    }

    @Test
    public void farBeaconWarnsAndMarksTheTaskAsProblem() throws Exception {
        MapTab_ map = startWatch();
        see(-60);
        idle(2);
        assertTrue(((TextView) map.findViewById(R.id.last_beacon_distance)).getText().toString().startsWith("Att\u0101lums: 0"));

        // the driver walks away: the beacon reads about 14 m, then stays far for more than 6 minutes
        see(-110);
        idle(2);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.beacon_far_warning), shadowOf(warning).getMessage().toString());
        keepSeeing(-110);

        Task task = waitForStatus(Task.DEFAULT_STATUS_PROBLEM);
        // the time it was lost, in the first column of fragment 4332
        String row = task.getValues().getRows(704).iterator().next();
        assertEquals(1, task.getValues().getColumnGroupValueMap("704", row).getValues("4332", "4350").size());
        syncTasks(false);
        assertEquals(5, server.state().task(TASK).path("StatusID").asInt());
    }

    @Test
    public void nearBeaconKeepsTheTaskStarted() throws Exception {
        startWatch();
        see(-60);
        keepSeeing(-60);
        Thread.sleep(3500);

        assertEquals(Task.DEFAULT_STATUS_STARTED, TaskDataSource_.getInstance_(app).getByTaskId(TASK).getStatus());
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest instanceof AlertDialog
                && app.getString(R.string.beacon_far_warning).equals(String.valueOf(shadowOf((AlertDialog) latest).getMessage())));
    }

    @Test
    public void beaconNotSeenForSixMinutesMarksTheTaskAsProblem() throws Exception {
        startWatch();
        see(-60);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(7));

        waitForStatus(Task.DEFAULT_STATUS_PROBLEM);
    }

    @Test
    public void aTaskStartedAfterAnotherWasMarkedLostIsMarkedToo() throws Exception {
        // the first started sub-task is of a type with no problem attribute: marked lost, it stays started
        startWatch(7);
        see(-110);
        keepSeeing(-110);
        Thread.sleep(3500);

        // the dispatcher gives the driver a second transport, started; the beacon stays far
        ObjectNode state = server.state().snapshot();
        ((ArrayNode) state.get("tasks")).add(task(new ObjectMapper(), TASK + 1, 110, 1, 4));
        server.state().replace(state);
        syncTasks(true);
        see(-110);
        keepSeeing(-110);

        waitForStatus(TASK + 1, Task.DEFAULT_STATUS_PROBLEM);
    }

    private MapTab_ startWatch() throws Exception {
        return startWatch(4);
    }

    /**
     * The user is of the LVM ZDZ organisation (client 5106) and carries the beacon's UUID; the
     * server holds a transport (type 4) with a started sub-task of the given type.
     */
    private MapTab_ startWatch(int type) throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode state = server.state().snapshot();
        ((ObjectNode) state.get("users").get(0)).put("clientId", 5106).put("beaconUuid", BEACON);
        ((ArrayNode) state.get("taskTypes")).add(json.readTree("{\"ID\": 4, \"Name\": \"Animal transport\"}"));
        ((ArrayNode) state.get("taskTypes")).add(json.readTree("{\"ID\": 7, \"Name\": \"Delivery\"}"));
        ((ObjectNode) state.path("attributeDefinitions").path("tasktype")).set("4", json.readTree(
                "{\"704\": {\"ID\": 704, \"Code\": \"TRANSPORT\", \"Name\": \"Transport\", \"CanRecur\": \"0\", \"UISplitBlockFragmentID\": 0, \"OrderIndex\": 0, \"Relationships\": [],"
                + " \"Attributes\": {\"4332\": {\"ID\": 4332, \"Name\": \"Beacon lost\", \"OrderIndex\": 0, \"UICode\": \"SIMPLE\", \"ReadOnly\": 0,"
                + " \"Fragment\": {\"4350\": {\"ID\": 4350, \"Name\": \"Time\", \"DataFieldName\": \"time\", \"RelationshipBlockID\": \"\", \"OrderIndex\": 0, \"UISplitBlock\": \"\", \"UIIdentity\": \"\", \"ShowName\": \"1\", \"Mandatory\": \"0\", \"MaxLength\": \"\", \"UICode\": \"TEXT\", \"ValidationCode\": \"\", \"ValidationRegex\": \"\", \"DefaultValue\": \"\", \"Code\": \"BEACON_LOST\", \"ListID\": \"\", \"AllowMultipleValues\": \"0\", \"ListValues\": {}, \"ListActions\": {}}}}}}}"));
        ArrayNode tasks = (ArrayNode) state.get("tasks");
        tasks.add(task(json, 110, 0, 1, 4));
        tasks.add(task(json, TASK, 110, 1, type));
        server.state().replace(state);

        loginAndSync();
        // the phone has Bluetooth LE, as the watch needs
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MapTab_ map = Robolectric.buildActivity(MapTab_.class).setup().get();
        Intent watch = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (BeaconTaskService_.class.getName().equals(started.getComponent().getClassName())) {
                watch = started;
            }
        }
        mService = Robolectric.buildService(BeaconTaskService_.class, watch).create().startCommand(0, 1);
        // the service's first rounds look up the user's beacon, then it scans
        for (int i = 0; i < 100 && scanner().getScanCallbacks().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return map;
    }

    private static ObjectNode task(ObjectMapper json, int id, int parent, int status, int type) throws Exception {
        return (ObjectNode) json.readTree("{\"ID\": " + id + ", \"ClientID\": 5106, \"ParentID\": " + parent + ", \"UserID\": 7, \"TypeID\": " + type + ","
                + " \"CreatedUserID\": 7, \"UpdatedUserID\": 7, \"StatusGroupID\": 1, \"Priority\": 1, \"PrognosedTimeSec\": 900,"
                + " \"Status\": 1, \"OrderIndex\": 1, \"State\": 1, \"StatusID\": " + status + ", \"Name\": \"Transport " + id + "\", \"Description\": \"\","
                + " \"FromDate\": \"2025-01-01 08:00:00\", \"ToDate\": \"2030-12-31 18:00:00\", \"CreatedDate\": \"2025-01-01 07:00:00\","
                + " \"UpdatedDate\": \"2025-01-01 07:00:00\", \"TargetID\": \"501\", \"RouteID\": [], \"OtherObjectID\": []}");
    }

    private static org.robolectric.shadows.ShadowBluetoothLeScanner scanner() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        return shadowOf(scanner);
    }

    /** The beacon's iBeacon advertisement (major 1, minor 500), as the system hands it to the scan callback. */
    private static void see(int rssi) {
        byte[] adv = ASResultParser.hexStringToByteArray("020106" + "1AFF4C000215" + BEACON + "0001" + "01F4" + "C5");
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:01:F4"),
                ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Further readings of the same strength every 80 s (the beacon counts as lost after 90 s) for 400 s. */
    private static void keepSeeing(int rssi) {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(80));
            see(rssi);
        }
    }

    /** The service checks every 3 s. */
    private Task waitForStatus(int status) throws Exception {
        return waitForStatus(TASK, status);
    }

    private Task waitForStatus(int id, int status) throws Exception {
        Task task = null;
        for (int i = 0; i < 50; i++) {
            task = TaskDataSource_.getInstance_(app).getByTaskId(id);
            if (task.getStatus() == status) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(status, (int) task.getStatus());
        return task;
    }
}

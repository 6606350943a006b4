package eu.rallanor.task.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskTestSupport;
import eu.rallanor.task.fragments.TaskListFragment;

public class WaybillScanTest extends TaskTestSupport {

    /** Two parcels with waybills to collect on the pick-up task 103 (a logistics type). */
    private void addWaybills() throws Exception {
        ObjectNode state = server.state().snapshot();
        ArrayNode tasks = state.withArray("tasks");
        for (int i = 1; i <= 2; i++) {
            ObjectNode parcel = tasks.get(2).deepCopy();
            parcel.put("ID", 120 + i).put("ParentID", 103).put("TypeID", 1).put("Name", "Parcel " + i)
                    .put("Waybill", "WB100" + i);
            tasks.add(parcel);
        }
        server.state().replace(state);
        // the Barcode Scanner app is installed
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
    }

    @Test
    public void scannedWaybillsAreMarkedAndUploaded() throws Exception {
        addWaybills();
        loginAndSync();
        TaskActivity_ activity = startScanning();

        ShadowActivity.IntentForResult request = scanned(activity, "WB1002");
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
        assertEquals("1", TaskDataSource_.getInstance_(app).getByTaskId(122).getWaybillScanned());
        // the parcel not scanned is a problem until its code comes
        assertEquals(5, (int) TaskDataSource_.getInstance_(app).getByTaskId(121).getStatus());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle(3);

        syncTasks(false);
        assertEquals("1", server.state().task(122).path("WaybillCodeScanned").asText());
    }

    @Test
    public void unknownWaybillIsReportedAndScanningStops() throws Exception {
        addWaybills();
        loginAndSync();
        TaskActivity_ activity = startScanning();

        scanned(activity, "WB9999");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(null, TaskDataSource_.getInstance_(app).getByTaskId(121).getWaybillScanned());
        assertEquals(null, TaskDataSource_.getInstance_(app).getByTaskId(122).getWaybillScanned());
    }

    /** Opens the task list, taps the pick-up task and chooses "scan" in its menu. */
    private TaskActivity_ startScanning() throws Exception {
        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        TaskListFragment list = (TaskListFragment) activity.getVisibleFragment();
        list.onQueryTextChange("jurmala");
        idle(5);
        list.getListView().performItemClick(null, 0, 0);
        idle(2);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, 1, 1);
        idle(2);
        return activity;
    }

    /** The scanner app's answer to the pending scan request; returns the request that follows. */
    private ShadowActivity.IntentForResult scanned(TaskActivity_ activity, String code) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        Intent result = new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle(3);
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}

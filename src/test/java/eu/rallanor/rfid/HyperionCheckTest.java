package eu.rallanor.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eu.rallanor.task.TaskActivity_;
import eu.rallanor.task.TaskDataSource_;
import eu.rallanor.task.TaskStatusActivity_;
import eu.rallanor.task.TaskTestSupport;

/**
 * With the settings asking for the Hyperion check and a task holding an expected RFID, a status
 * change asks the Botek DroidHyperion service for its status by ordered broadcast and goes on only
 * when the service answers that it is running.
 */
public class HyperionCheckTest extends TaskTestSupport {

    @Test
    public void statusChangeWaitsForHyperionToAnswerRunning() throws Exception {
        ObjectNode root = server.state().snapshot();
        ObjectNode settings = (ObjectNode) root.path("users").get(0).path("settings");
        settings.put("CheckHyperionAndWifiEnabled", 1);
        // column group 1 of task 101 (table 701) holds the expected tag
        settings.put("RFID", "{\"expected_attribute\":1,\"directories\":{},\"received_attributes\":{\"RFID\":0,"
                + "\"time\":0,\"weight\":0,\"file_name\":0,\"RFID_parking\":0,\"time_parking\":0,\"weight_parking\":0,"
                + "\"file_name_parking\":0,\"rfid_error\":0,\"rfid_error_parking\":0,\"coordinates\":{}}}");
        server.state().replace(root);
        loginAndSync();

        // the reader software runs, Wi-Fi is on, and it answers the status request with 2 (running)
        ActivityManager.RunningServiceInfo hyperion = new ActivityManager.RunningServiceInfo();
        hyperion.process = "com.mobile.botek.DroidHyperion";
        hyperion.service = new android.content.ComponentName("com.mobile.botek.DroidHyperion", "HyperionService");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(hyperion));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        final int[] asked = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0]++;
                setResultCode(2);
            }
        }, new IntentFilter("com.mobile.botek.DroidHyperion.action.ACTION_CHECK_STATUS"));

        TaskActivity_ activity = Robolectric.buildActivity(TaskActivity_.class).setup().get();
        idle(10);
        // task 101's status: Started
        chooseRowStatus(activity, 2, 1);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        TaskStatusActivity_ status = Robolectric.buildActivity(TaskStatusActivity_.class, request.intent).setup().get();
        idle(3);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 5 && !status.isFinishing(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                texts.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle(3);
        }

        // once for task 101, once for stopping task 102 that was in process
        assertEquals(2, asked[0]);
        assertTrue(status.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        assertEquals(1, (int) TaskDataSource_.getInstance_(app).getByTaskId(101).getStatus());
        // the confirmation asks to stop task 102 and start the chosen one; 102 is then stopped
        assertTrue(texts.toString(), texts.toString().contains(
                "Stop the task Pick up documents at Elizabetes iela 10, which is in progress, and start the chosen task?"));
        assertEquals(2, (int) TaskDataSource_.getInstance_(app).getByTaskId(102).getStatus());
        syncTasks(false);
        assertEquals(1, server.state().task(101).path("StatusID").asInt());
        assertEquals(2, server.state().task(102).path("StatusID").asInt());
    }
}

/*
 * Requests the runtime permissions an activity still lacks, optionally explaining them first.
 * requiresPermissions collects the ungranted permissions. If any of them should show a rationale,
 * an info dialog appears and the request is sent when the user clicks it; otherwise the request is
 * sent immediately. Results return to the activity's permission callback under REQ_CODE.
 */
package eu.rallanor.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import eu.cyvevel.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtility {

    /**
     * Request code used for every permission request made here; result handlers should match
     * against it.
     */
    public static int REQ_CODE = 7;

    /**
     * Storage read and write, fine and coarse location, and both Bluetooth permissions go through
     * one request.
     */
    public static void requireLocationAndExternalStorageAndBluetoothPermissions(final Activity context, final int messageResId) {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        };
        requiresPermissions(context, permissions, messageResId);
    }

    public static void requiresPermissions(final Activity context, final String[] permissions, final int messageResId) {
        List<String> toAskPermissions = new ArrayList<String>();
        // Becomes true when any missing permission needs a rationale; after that, rationale is no
        // longer checked.
        boolean required = false;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (!required && ActivityCompat.shouldShowRequestPermissionRationale(context, permissions[i])) {
                    required = true;
                }
                toAskPermissions.add(permissions[i]);
            }
        }
        // When everything is granted there is no dialog and no request, so the activity gets no
        // result callback.
        if (toAskPermissions.size() == 0) {
            return;
        }
        // Final so the dialog's click listener can capture it.
        final String[] needPerms = toAskPermissions.toArray(new String[toAskPermissions.size()]);
        if (required) {
            // The request is deferred until the dialog is clicked.
            DialogUtils.showInfoDialog(context, messageResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(context, needPerms, PermissionUtility.REQ_CODE);
                }
            });

        } else {
            ActivityCompat.requestPermissions(context, needPerms, REQ_CODE);
        }
    }

}

/*
 * Holds the latest state of one BLE beacon, read from Android scan results through ASResultParser.
 * update copies the address, name and RSSI and derives an accuracy value from the RSSI. For
 * iBeacon advertisements it also reads the UUID, major and minor, then marks the beacon OK with a
 * timestamp. selfCheck later turns an OK beacon LOST once no update has arrived within the
 * inactivity window.
 */
package eu.rallanor.ibksbeacon;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.obvetor.ibks_sdk.scanner.ASResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class Beacon {

    private static final String TAG = "Beacon";

    /**
     * Milliseconds without an update after which selfCheck marks the beacon lost.
     */
    private long inactiveTimeThreadshotMs = 90000;  // 1.5 min to call update.
    private int status = STATUS_UNDETERMINED;

    private String address;
    private String name;
    private int major;
    private int minor;
    private int rssi;
    private int avgRssi;
    private float accuracy;

    private JSONObject advData;
    private int advType;
    private String uuid;

    public static final int STATUS_UNDETERMINED = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_LOST = 2;

    /**
     * Stays 0 until the first update; selfCheck ignores it until then because status is still
     * undetermined.
     */
    public long lastUpdateTime;

    // UTILS //

    private float getAccuracy(float rssi) {

        if (rssi == 0) {
            return -1.0f; // if we cannot determine accuracy, return -1.
        }

        // Scales the RSSI against -68 and raises it to the power 5.5, so the value grows steeply
        // as the signal weakens. For rssi -68 the ratio is 1 and the result 0.9995; for -34 it is
        // 0.5^5.5, about 0.0221, giving about 0.0216. Results below zero are clamped to 0.
        float ratio = rssi / -68;
        double r = Math.pow(ratio, 5.5);
        float f = ((float) r) - 0.0005f;

        return Math.max(f, 0);
    }

    public void update(ScanResult scanResult) {

        if (scanResult == null) {
            return;
        }

        address = scanResult.getDevice().getAddress();
        name = scanResult.getDevice().getName();
        rssi = scanResult.getRssi();
        // The int RSSI widens to float here, and a reading of 0 gives accuracy -1.
        accuracy = getAccuracy(rssi);

        advType = ASResultParser.getAdvertisingType(scanResult);
        advData = ASResultParser.getDataFromAdvertising(scanResult);

        String msg;

        // Depending the type of the advertising obtained, do the following
        switch (advType) {
            case 106: // connectable
                msg = name + " - CONNECTABLE";
                Log.i(TAG, msg);
                break;
            case 105: // Eddystone EID
                msg = name + " - EID";
                Log.i(TAG, msg);
                break;
            case 104: // Eddystone TLM
                msg = name + " - TLM";
                Log.i(TAG, msg);
                break;
            case 103: // Eddystone URL
                msg = name + " - URL";
                Log.i(TAG, msg);
                break;
            case 102: // Eddystone UID
                msg = name + " - UID";
                Log.i(TAG, msg);
                break;
            case 101: // iBeacon
                // uuid, major and minor are only written for iBeacon packets, so other types keep
                // the values from the last iBeacon packet. A non-numeric Major or Minor is logged,
                // and assignment stops at the failing line, leaving earlier fields already set.
                try {
                    // Get the UUID, Major and Minor
                    String uuid = advData.getString("UUID");
                    String major = advData.getString("Major");
                    String minor = advData.getString("Minor");

                    this.uuid = uuid;
                    this.major = Integer.valueOf(major);
                    this.minor = Integer.valueOf(minor);

                } catch (Exception e) {
                    msg = e.toString();
                    Log.e(TAG, msg);
                }
                break;
            case 100: // unknown
                msg = name + " - UNKNOWN";
                Log.i(TAG, msg);
                break;
            default:
                msg = "ADVERTISING TYPE: ERROR PARSING";
                Log.i(TAG, msg);
                break;
        }

        // Reached for every advertising type, including parse failures, so any non-null scan
        // result counts as a sighting.
        lastUpdateTime = System.currentTimeMillis();
        status = STATUS_OK;
    }

    public void selfCheck() {

        if(status != STATUS_UNDETERMINED) {

            long timediff = System.currentTimeMillis() - lastUpdateTime;

            // The comparison is strictly greater: a beacon updated at time t is still OK at
            // t+90000 and LOST at t+90001. Once LOST it stays so until the next update.
            if(timediff > inactiveTimeThreadshotMs) {
                status = STATUS_LOST;
            }
        }
    }

    // STATIC METHODS //

    public static String getUuidFromAdv(ScanResult scanResult) {

        JSONObject advData = ASResultParser.getDataFromAdvertising(scanResult);

        String uuid = null;

        // Yields null when the parsed data has no UUID entry, which scannedBleDevices uses to skip
        // the packet.
        try {
            uuid = advData.getString("UUID");
        } catch (JSONException e) {
            // Can not get uuid
        }

        return uuid;
    }

    // GETTERS //

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public int getAvgRssi() {
        return avgRssi;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public JSONObject getAdvData() {
        return advData;
    }

    public int getAdvType() {
        return advType;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getStatus() {
        return status;
    }
}

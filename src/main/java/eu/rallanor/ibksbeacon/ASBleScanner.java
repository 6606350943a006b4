package eu.rallanor.ibksbeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.obvetor.ibks_sdk.scanner.ASScannerCallback;
import com.obvetor.ibks_sdk.utils.ASUtils;

import java.util.List;

/**
 * BLE scanner handing every advertisement to an ASScannerCallback.
 * The state is static: creating a scanner sets the context and callback that the static calls
 * use afterwards.
 */
public class ASBleScanner {

    private static final String TAG = "ASBleScanner";

    private static Context sContext;

    private static ASScannerCallback sCallback;

    private static int sScanMode = ScanSettings.SCAN_MODE_LOW_POWER;

    private static final ScanCallback sScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (sCallback != null) {
                sCallback.scannedBleDevices(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed (" + errorCode + ")");
        }
    };

    public ASBleScanner(Context context, ASScannerCallback callback) {
        sContext = context.getApplicationContext();
        sCallback = callback;
    }

    /**
     * One of the ScanSettings.SCAN_MODE_* values; used by the next startScan.
     */
    public static void setScanMode(int scanMode) {
        sScanMode = scanMode;
    }

    /**
     * ASUtils.TASK_OK when the scan was started; ASUtils.TASK_ERROR when no scanner was created
     * or Bluetooth is missing or off.
     */
    public static int startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return ASUtils.TASK_ERROR;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(sScanMode).build();
        scanner.startScan(null, settings, sScanCallback);
        return ASUtils.TASK_OK;
    }

    /**
     * Stops the scan started by startScan. ASUtils.TASK_OK when the scan was stopped;
     * ASUtils.TASK_ERROR when no scanner was created or Bluetooth is missing or off.
     */
    public static int stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return ASUtils.TASK_ERROR;
        }
        scanner.stopScan(sScanCallback);
        return ASUtils.TASK_OK;
    }

    /**
     * The Bluetooth LE scanner, or null when no scanner was created or Bluetooth is missing or off.
     */
    private static BluetoothLeScanner scanner() {
        if (sContext == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) sContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        return adapter.getBluetoothLeScanner();
    }
}

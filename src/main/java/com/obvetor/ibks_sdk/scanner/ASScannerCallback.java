package com.obvetor.ibks_sdk.scanner;

import android.bluetooth.le.ScanResult;

/**
 * Receives every advertisement the BLE scanner sees.
 */
public interface ASScannerCallback {

	void scannedBleDevices(ScanResult result);

}

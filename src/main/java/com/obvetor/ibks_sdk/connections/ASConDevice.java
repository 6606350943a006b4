package com.obvetor.ibks_sdk.connections;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.obvetor.ibks_sdk.utils.ASUtils;

import java.util.UUID;

/**
 * GATT connection to a beacon, used by the configuration services.
 * Reads and writes return at once; their outcome arrives later in readStatus / writeStatus
 * (READ_WAIT / WRITE_WAIT until then), and the characteristic last read or written is kept in
 * Characteristic. The statuses are static, so one operation runs at a time across all services.
 */
public class ASConDevice {

	private static final String TAG = "ASConDevice";

	public static int writeStatus = ASUtils.WRITE_OK;
	public static int readStatus = ASUtils.READ_OK;

	public BluetoothGattCharacteristic Characteristic;

	private final BluetoothGatt mGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The characteristics can only be found once the services are known.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected (" + status + ")");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Characteristic = characteristic;
			readStatus = status == BluetoothGatt.GATT_SUCCESS ? ASUtils.READ_OK : ASUtils.READ_ERROR;
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Characteristic = characteristic;
			writeStatus = status == BluetoothGatt.GATT_SUCCESS ? ASUtils.WRITE_OK : ASUtils.WRITE_ERROR;
		}
	};

	/**
	 * Connects to the beacon; its services are discovered as soon as the connection is up.
	 */
	public ASConDevice(Context context, BluetoothDevice device) {
		mGatt = device.connectGatt(context, false, mGattCallback);
	}

	/**
	 * Ends the session: drops the link and releases the GATT client.
	 */
	public void disconnect() {
		mGatt.disconnect();
		mGatt.close();
	}

	public static void setWriteStatus(int status) {
		writeStatus = status;
	}

	/**
	 * The characteristic with this UUID in any discovered service, or null.
	 */
	public BluetoothGattCharacteristic findCharacteristic(String uuid) {
		UUID id = UUID.fromString(uuid);
		for (BluetoothGattService service : mGatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
			if (characteristic != null) {
				return characteristic;
			}
		}
		return null;
	}

	/**
	 * Starts the read; readStatus becomes READ_ERROR at once if it cannot be started (e.g. no
	 * such characteristic).
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (characteristic == null || !mGatt.readCharacteristic(characteristic)) {
			readStatus = ASUtils.READ_ERROR;
		}
	}

	/**
	 * Starts the write; writeStatus becomes WRITE_ERROR at once if it cannot be started.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (characteristic == null) {
			writeStatus = ASUtils.WRITE_ERROR;
			return;
		}
		characteristic.setValue(value);
		if (!mGatt.writeCharacteristic(characteristic)) {
			writeStatus = ASUtils.WRITE_ERROR;
		}
	}
}

package com.obvetor.ibks_sdk.iBeaconService;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Results of iBeacon operations are delivered through this interface, each with an ASUtils
 * status code.
 */
public interface ASiBeaconCallback {

	/**
	 * This callback is triggered when the iBeacon slots have been read.
	 *
	 * @param err ASUtils.READ_OK, or the read error of the first failed read
	 * @param slots One entry per slot, or null on error
	 */
	void onGetiBeaconSlots(int err, ASiBeaconSlot[] slots);

	/**
	 * This callback is triggered when all given slots have been written.
	 *
	 * @param err ASUtils.WRITE_OK, or the error of the first failed write
	 */
	void oniBeaconSlotsWrite(int err);

	/**
	 * This callback is triggered receiving the GATT Characteristic from onCharacteristicRead
	 *
	 * @param err ASUtils.READ_OK, ASUtils.READ_ERROR, ASUtils.READ_TIMEOUT
	 * @param ch GATT Characteristic structure
	 * @param value Value stored in the characteristic register, null on error
	 */
	void onReadiBeaconCharacteristic(int err, BluetoothGattCharacteristic ch, byte[] value);

	/**
	 * This callback is triggered after the GATT Characteristic write is performed
	 *
	 * @param err ASUtils.WRITE_OK, ASUtils.WRITE_ERROR, ASUtils.WRITE_TIMEOUT or a validation error
	 * @param ch GATT Characteristic structure, null when the value was rejected before writing
	 */
	void onWriteiBeaconCharacteristic(int err, BluetoothGattCharacteristic ch);

}

package com.obvetor.ibks_sdk.GlobalService;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Results of global-service reads and writes are delivered through this interface. ch is null when
 * input validation fails before any write.
 */
public interface ASGlobalCallback {

    /**
     *
     * This callback is triggered receiving the GATT Characteristic from onCharacteristicRead
     *
     * @param err Possible errors returned on this callback
     * 			  	@link ASUtils.READ_OK, ASUtils.READ_ERROR, ASUtils.READ_TIMEOUT, ASUtils.WRITE_WAIT
     * @param ch GATT Characteristic structure
     * @param value Value stored in the characteristic register
     */
    void onReadGlobalCharacteristic(int err, BluetoothGattCharacteristic ch, byte[] value);

    /**
     *
     * This callback is triggered after the GATT Characteristic write is performed
     *
     * @param err Possible errors returned on this callback
     * 			  	@link ASUtils.WRITE_OK, ASUtils.WRITE_ERROR, ASUtils.WRITE_TIMEOUT, ASUtils.WRITE_WAIT
     * @param ch GATT Characteristic structure
     */
    void onWriteGlobalCharacteristic(int err, BluetoothGattCharacteristic ch);
}

package com.obvetor.ibks_sdk.EDSTService;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Results of Eddystone operations are delivered through this interface, each with an ASUtils
 * status code.
 */
public interface ASEDSTCallback {

        /**
         * This callback is triggered when a new EDSTSlots structure is calculated.
         * This can be caused by a slot membership change (new slot added or removed removed on the beacon)
         * or by a configuration change for a particular slot.
         *
         * @param err Possible errors returned on this callback
         * 			  	@link ASUtils.EDSTSLOTS_ERR, ASUtils.READ_OK
         * @param slots A structure containing information about slots on the beacon
         */
        void onGetEDSTSlots(int err, ASEDSTSlot[] slots);
        /**
         *
         * This callback is triggered when the method is executed
         *
         * @param err Possible errors returned on this callback
         * 			  	@link ASUtils.EDSTSLOTS_ERR, ASUtils.WRITE_OK
         */
        void onEDSTSlotsWrite(int err);

        /**
         * This callback is triggered receiving the GATT Characteristic from onCharacteristicRead
         *
         * @param err Possible errors returned on this callback
         * 			  	@link ASUtils.READ_OK, ASUtils.READ_ERROR, ASUtils.READ_TIMEOUT, ASUtils.WRITE_WAIT
         * @param ch GATT Characteristic structure
         * @param value Value stored in the characteristic register
         */
        void onReadEDSTCharacteristic(int err, BluetoothGattCharacteristic ch, byte[] value);

        /**
         * This callback is triggered after the GATT Characteristic write is performed
         *
         * @param err Possible errors returned on this callback
         * 			  	@link ASUtils.WRITE_OK, ASUtils.WRITE_ERROR, ASUtils.WRITE_TIMEOUT, ASUtils.WRITE_WAIT
         * @param ch GATT Characteristic structure
         */
        void onWriteEDSTCharacteristic(int err, BluetoothGattCharacteristic ch);

        /**
         *
         * This callback is triggered when the method is executed
         *
         * @param err Possible error/s returned on this callback
         * 			  	@link ASUtils.EID_KEY_ERR
         * @param clearEID Clear EID data in hex format
         * @param tlmkey Temporary Temporary EID Key data in hex format
         */
        void onGetEIDInClear(int err, String clearEID, String tlmkey);

    }

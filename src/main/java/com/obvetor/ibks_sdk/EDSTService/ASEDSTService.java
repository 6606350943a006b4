/*
 * Configures a connected Eddystone beacon through its GATT configuration characteristics, using
 * the shared ASConDevice connection, and reports every outcome through one ASEDSTCallback. Each
 * public getter or setter starts a worker thread that issues a single characteristic read or
 * write. When getcall is true, that thread polls the static read/write status on ASConDevice and
 * then fires the callback. The private getcall=false variants only issue the operation, so the
 * composite routines (slot writes, slot dumps, EID lookup) can chain several steps on one thread
 * and wait after each. EID slot setup also calls the ProximityBeacon cloud client and waits for
 * its asynchronous answers through shared static flags.
 */
package com.obvetor.ibks_sdk.EDSTService;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.obvetor.ibks_sdk.connections.ASConDevice;
import com.obvetor.ibks_sdk.scanner.ASResultParser;
import com.obvetor.ibks_sdk.utils.ASUtils;
import com.google.sample.libproximitybeacon.ProximityBeacon;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all calls act on the device and callback from the most recent
 * constructor call, and only one configuration session can be in effect at a time.
 */
public class ASEDSTService {

    /**
     * tout_cb is the wait limit in seconds for operations started with getcall=true.
     * error_write_eid holds the result of the most recent cloud request: the network callbacks or
     * the credential checks set it, and setEIDSlot reads it.
     */
    static int tout_cb, error_write_eid = ASUtils.WRITE_OK;
    /**
     * serviceEcdhPublicKey holds the hex form of the service key from the last getEphimeral
     * response. setEIDSlot clears it before each request.
     */
    private static String serviceEcdhPublicKey = "", TAG = "ASEDSTService";
    /**
     * projectid and client are set together by setClient_ProjectId, and both are needed before any
     * cloud call. The constructor resets them to "" and null.
     */
    public static String projectid;
    public static ProximityBeacon client;
    /**
     * _condev and _eidcb are shared by every worker thread. Results are read from
     * _condev.Characteristic after each wait, so only one characteristic operation should be in
     * flight at a time.
     */
    static ASConDevice _condev;
    static ASEDSTCallback _eidcb;
    /**
     * These arrays are filled by parseBroadcastCapabilities. supported_radio_tx_power stays null
     * until the capabilities have been read, and setRadioTxPower checks for that null to decide
     * whether to fetch them.
     */
    static byte[] supported_frame_types, supported_radio_tx_power;
    /**
     * max_slots == 0 means the broadcast capabilities have not been read yet. Several methods test
     * this before they use max_slots.
     */
    static int max_slots, max_eid_slots, EIDSlotWriteStatus;
    /**
     * A cloud callback, or an early credential failure, sets these flags to true to signal
     * completion. setEIDSlot spins until a flag is set, then resets it to false for the next run.
     */
    static boolean getKeys, getRegBeacon;
    /**
     * The constructor clears the cached capabilities and any client or project id set earlier.
     * Call setClient_ProjectId after constructing, not before.
     */
    public ASEDSTService(ASConDevice condev, ASEDSTCallback eidcb, int timeout) {
        _condev = condev;
        _eidcb = eidcb;
        max_slots = 0;
        max_eid_slots = 0;
        supported_frame_types = null;
        supported_radio_tx_power = null;
        EIDSlotWriteStatus = ASUtils.WRITE_WAIT;
        tout_cb = timeout;
        projectid = "";
        client = null;
    }

    /**
     * Polls ASConDevice.writeStatus every 200 ms for up to n*5 polls, which is about n seconds
     * (n=30 gives 150 polls, roughly 30 s). It returns the new status as soon as the status leaves
     * WRITE_WAIT, WRITE_TIMEOUT if it never does, and WRITE_ERROR if the sleep is interrupted.
     * With n=0 the counter never equals the limit, so the loop runs until the status changes.
     */
    private static int waitforWrite(int n){
        int ntraid = 0;
        while(ASConDevice.writeStatus == ASUtils.WRITE_WAIT){
            try{
                TimeUnit.MILLISECONDS.sleep(200);
                ntraid++;
                if(ntraid == (n * 5)){
                    if((ASConDevice.writeStatus == ASUtils.WRITE_WAIT)) {
                        return ASUtils.WRITE_TIMEOUT;
                    }
                }
            }catch(InterruptedException e){
                return ASUtils.WRITE_ERROR;
            }
        }
        return ASConDevice.writeStatus;
    }

    /**
     * Mirrors waitforWrite for ASConDevice.readStatus: polls every 200 ms, gives up after about n
     * seconds with READ_TIMEOUT, and returns READ_ERROR if interrupted.
     */
    private static int waitforRead(int n){
        int ntraid = 0;
        while(ASConDevice.readStatus == ASUtils.READ_WAIT){
            try{
                TimeUnit.MILLISECONDS.sleep(200);
                ntraid++;
                if(ntraid == (n * 5)){
                    if((ASConDevice.readStatus == ASUtils.READ_WAIT)) {
                        return ASUtils.READ_TIMEOUT;
                    }
                }
            }catch(InterruptedException e){
                return ASUtils.READ_ERROR;
            }
        }
        return ASConDevice.readStatus;
    }

    /**
     * readStatus is set to READ_WAIT on the calling thread, before the worker starts. A caller
     * that runs waitforRead right afterwards therefore waits for this read instead of seeing the
     * status left by an earlier one. With getcall=false the worker only issues the read, and the
     * caller collects the value from _condev.Characteristic itself.
     */
    private static void readThread(final String characteristic, final boolean getcall){
        ASConDevice.readStatus = ASUtils.READ_WAIT;
        Runnable runnable1 = new Runnable() {
            byte[] retval;
            private int err;
            @Override
            public void run() {
                // The characteristic is looked up by the ASEDSTDefs identifier on every call. The
                // read result arrives later through the connection, which updates readStatus.
                _condev.readCharacteristic(_condev.findCharacteristic(characteristic));
                if(getcall){
                    err = waitforRead(tout_cb);
                    if(err == ASUtils.READ_OK){
                        // The value is taken from _condev.Characteristic, the characteristic
                        // object the connection last updated, rather than from the object found
                        // above.
                        retval = _condev.Characteristic.getValue();
                    }
                    else
                        retval = null;
                    _eidcb.onReadEDSTCharacteristic(err, _condev.Characteristic, retval);
                }
            }
        };
        new Thread(runnable1).start();
    }

    /**
     * The public getters all follow this pattern: delegate with getcall=true, and the result
     * arrives on onReadEDSTCharacteristic with the status, the characteristic and its value (null
     * on failure).
     */
    public static void getBroadcastCapabilities () {
        getBroadcastCapabilities(true);
    }
    private static void getBroadcastCapabilities (boolean getcall) {
        readThread(ASEDSTDefs.BROADCAST_CAPABILITIES,getcall);
    }

    public static void getActiveSlot () {
        getActiveSlot(true);
    }
    private static void getActiveSlot (boolean getcall) {
        readThread(ASEDSTDefs.ACTIVE_SLOT,getcall);
    }

    /**
     * Decodes the broadcast-capabilities value by fixed offsets. The two slot counts are single
     * signed bytes, and the frame-type field is two bytes. Every byte from IND_BC_RADIO_TX_POWER
     * onward, value.length - 6 of them, is a supported tx power; for example, a 10-byte value
     * yields 4 tx power entries. A value shorter than the fixed fields makes the indexing throw.
     */
    private static void parseBroadcastCapabilities(byte []value){
        max_slots = value[ASEDSTDefs.IND_BC_MAX_SLOTS];
        max_eid_slots = value[ASEDSTDefs.IND_BC_MAX_EID_SLOTS];
        supported_frame_types = new byte[2];
        supported_frame_types[0] = value[ASEDSTDefs.IND_BC_FRAME_TYPES];
        supported_frame_types[1] = value[ASEDSTDefs.IND_BC_FRAME_TYPES + 1];
        supported_radio_tx_power = new byte[value.length - 6];
        System.arraycopy(value, ASEDSTDefs.IND_BC_RADIO_TX_POWER, supported_radio_tx_power, 0, value.length - 6);
    }

    public static void setActiveSlot (int slot) {
        setActiveSlot(slot, true);
    }
    /**
     * Write status is set to WRITE_WAIT on the caller's thread, before the worker starts. A
     * chained caller's waitforWrite then cannot return a status left over from the previous step.
     */
    private static void setActiveSlot (final int slot, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                // Fetches the capabilities lazily the first time a slot is selected, with a fixed
                // 30 s read wait. If that read fails, its read status is also stored as the write
                // status, so chained waits end with the read error.
                if(max_slots == 0){
                    getBroadcastCapabilities(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _condev.setWriteStatus(err);
                        if(getcall)
                            _eidcb.onWriteEDSTCharacteristic(err, _condev.Characteristic);
                        return;
                    }
                    parseBroadcastCapabilities(_condev.Characteristic.getValue());
                }
                // Slot numbers are zero-based, so with max_slots = 4 the valid indices are 0 to 3
                // and slot 4 is rejected.
                if(slot < max_slots){
                    // The slot index is sent as a single byte built by intToHexByteArray(1, slot).
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.ACTIVE_SLOT), ASResultParser.intToHexByteArray(1, slot));
                    if(getcall){
                        err = waitforWrite(30);
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
                else {
                    // Storing SLOT_ID_NOT_VALID as the write status makes a chained waitforWrite
                    // return that code at once instead of timing out.
                    _condev.setWriteStatus(ASUtils.SLOT_ID_NOT_VALID);
                    if (getcall)
                        _eidcb.onWriteEDSTCharacteristic(ASUtils.SLOT_ID_NOT_VALID, null);
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getAdvertisingInterval () {
        getAdvertisingInterval(true);
    }
    private static void getAdvertisingInterval (boolean getcall) {
        readThread(ASEDSTDefs.ADVERTISING_INTERVAL, getcall);
    }

    public static void setAdvertisingInterval (int interval) {
        setAdvertisingInterval(interval, true);
    }
    /**
     * Validates the range before any I/O, then writes the interval to the currently active slot.
     */
    private static void setAdvertisingInterval (final int interval, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                // the interval is written as two bytes
                if(interval > 65535){
                    // For example, 70000 exceeds the two-byte limit, so nothing is written and
                    // ADVINT_VAL_ERR is stored as the write status for chained waits and, with
                    // getcall, passed to the callback.
                    err = ASUtils.ADVINT_VAL_ERR;
                    _condev.setWriteStatus(err);
                    if(getcall)
                        _eidcb.onWriteEDSTCharacteristic(err, _condev.Characteristic);
                    return;
                }
                // A value such as 1000 (0x3E8) fits the two-byte field built by
                // intToHexByteArray(2, interval).
                _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.ADVERTISING_INTERVAL), ASResultParser.intToHexByteArray(2, interval));
                if(getcall){
                    err = waitforWrite(tout_cb);
                    _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getRadioTxPower () {
        getRadioTxPower(true);
    }
    private static void getRadioTxPower (boolean getcall) {
        readThread(ASEDSTDefs.RADIO_TX_POWER, getcall);
    }

    public static void setRadioTxPower (final int txpower) {
        setRadioTxPower(txpower, true);
    }

    /**
     * Writes the radio tx power only if it appears in the beacon's advertised list. The list is
     * fetched first when it has not been parsed yet.
     */
    private static void setRadioTxPower (final int txpower, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            boolean isSupportedTxpwr = false;
            int err;
            @Override
            public void run() {
                // The null test, rather than max_slots, decides whether to fetch capabilities,
                // because this method needs the power list and not the slot count.
                if(supported_radio_tx_power == null) {
                    getBroadcastCapabilities(false);
                    err = waitforRead(30);
                    if (err != ASUtils.READ_OK) {
                        _condev.setWriteStatus(err);
                        if(getcall)
                            _eidcb.onWriteEDSTCharacteristic(err, _condev.Characteristic);
                        return;
                    }
                    parseBroadcastCapabilities(_condev.Characteristic.getValue());
                }
                for (int i = 0; i < supported_radio_tx_power.length; i++) {
                    // The comparison promotes the signed byte to int, so a requested -20 matches a
                    // stored byte 0xEC, and a requested 236 does not.
                    if (txpower == supported_radio_tx_power[i]) {
                        isSupportedTxpwr = true;
                        break;
                    }
                }
                if(isSupportedTxpwr){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RADIO_TX_POWER), ASResultParser.intToHexByteArray(1, txpower));
                    if(getcall){
                        err = waitforWrite(tout_cb);
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
                else{
                    // Storing TX_POWER_NOT_SUPP lets a chained waitforWrite (as in
                    // setGeneralCharsToSlot) stop the sequence with this code.
                    _condev.setWriteStatus(ASUtils.TX_POWER_NOT_SUPP);
                    if(getcall){
                        err = ASUtils.TX_POWER_NOT_SUPP;
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getAdvTxPower () {
        getAdvTxPower(true);
    }
    private static void getAdvTxPower (boolean getcall) {
        readThread(ASEDSTDefs.ADV_TX_POWER, getcall);
    }

    public static void setAdvTxPower (int advtxpower) {
        setAdvTxPower(advtxpower, true);
    }
    /**
     * Unlike setRadioTxPower, no range or list check is made. The value is sent as one byte built
     * by intToHexByteArray(1, advtxpower).
     */
    private static void setAdvTxPower (final int advtxpower, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.ADV_TX_POWER), ASResultParser.intToHexByteArray(1, advtxpower));
                if(getcall){
                    err = waitforWrite(tout_cb);
                    _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getLockState () {
        getLockState(true);
    }
    private static void getLockState (boolean getcall) {
        readThread(ASEDSTDefs.LOCK_STATE, getcall);
    }

    public static void setLockState (int nbytes, int lockbyte, String encryptedkey) {
        setLockState(nbytes, lockbyte, encryptedkey, true);
    }
    /**
     * nbytes selects the payload form rather than being measured. With 1, lockbyte must be 0x00 or
     * 0x02 and a single byte is sent. With 17, lockbyte must be 0x00 and is followed by the 16
     * bytes decoded from a 32-hex-char key, giving 17 bytes in all. Any other combination writes
     * nothing and reports LOCKSTATE_LOCKBYTE_ERR or LOCKSTATE_LENGTH_ERR, but only through the
     * callback when getcall is set.
     */
    private static void setLockState (final int nbytes, final int lockbyte, final String encryptedkey, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                if(nbytes == 1){
                    if(lockbyte == 0x00 || lockbyte == 0x02){
                        _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.LOCK_STATE),ASResultParser.intToHexByteArray(1,lockbyte));
                        if(getcall){
                            err = waitforWrite(tout_cb);
                            _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                        }
                    }
                    else{
                        if(getcall){
                            err = ASUtils.LOCKSTATE_LOCKBYTE_ERR;
                            _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                        }
                    }
                }
                else if(nbytes == 17){
                    if(lockbyte == 0x00){
                        byte[] b1 = ASResultParser.intToHexByteArray(1,lockbyte);
                        // The key length is checked in hex characters: 32 characters decode to 16
                        // bytes, and ConcatByteArrays places the lock byte in front.
                        if(encryptedkey.length() == 32){
                            byte[] b2 = ASResultParser.hexStringToByteArray(encryptedkey);
                            _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.LOCK_STATE), ASResultParser.ConcatByteArrays(b1,b2));
                            if(getcall){
                                err = waitforWrite(tout_cb);
                                _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                            }
                        }
                        else{
                            if(getcall){
                                err = ASUtils.LOCKSTATE_LENGTH_ERR;
                                _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                            }
                        }
                    }
                    else{
                        if(getcall){
                            err = ASUtils.LOCKSTATE_LOCKBYTE_ERR;
                            _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                        }
                    }
                }
                else{
                    if(getcall){
                        err = ASUtils.LOCKSTATE_LENGTH_ERR;
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getUnlockChallenge () {
        getUnlockChallenge(true);
    }
    private static void getUnlockChallenge (boolean getcall) {
        readThread(ASEDSTDefs.UNLOCK, getcall);
    }

    public static void setUnlockKey (String unlock_key) {
        setUnlockKey(unlock_key, true);
    }
    /**
     * The unlock response must be given as 32 hex characters, which decode to 16 bytes. Any other
     * length writes nothing and reports UNLOCK_LENGTH_ERR when getcall is set.
     */
    private static void setUnlockKey (final String unlock_key, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                if(unlock_key.length() == 32){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.UNLOCK),ASResultParser.hexStringToByteArray(unlock_key));
                    if(getcall){
                        err = waitforWrite(tout_cb);
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
                else{
                    if(getcall){
                        err = ASUtils.UNLOCK_LENGTH_ERR;
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getPublicECDHKey () {
        getPublicECDHKey(true);
    }
    private static void getPublicECDHKey (boolean getcall) {
        readThread(ASEDSTDefs.PUBLIC_ECDH_KEY, getcall);
    }

    public static void getEIDIdentityKey () {
        getEIDIdentityKey(true);
    }
    private static void getEIDIdentityKey (boolean getcall) {
        readThread(ASEDSTDefs.EID_IDENTITY_KEY, getcall);
    }

    public static void getRWAdvSlot () {
        getRWAdvSlot(true);
    }
    private static void getRWAdvSlot (boolean getcall) {
        readThread(ASEDSTDefs.RW_ADV_SLOT, getcall);
    }

    public static void setRWAdvSlot (int frametype, byte[] data) {
        setRWAdvSlot(frametype, data, true);
    }
    // frame types: 0x00 UID, 0x10 URL, 0x20 TLM, 0x30 EID, 0xFF empty slot
    private static void setRWAdvSlot (final int frametype, final byte[] data, final boolean getcall) {
        // Write status is set before the thread starts, for the same reason as in setActiveSlot.
        // setUIDSlot, setURLSlot, setTLMSlot, setEIDSlot and eraseSlot all wait on it.
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                // The payload is the one-byte frame type followed by the caller's data; for TLM,
                // data is null and the frame byte is sent alone.
                byte[] b_send = ASResultParser.intToHexByteArray(1, frametype);
                if(data != null){
                    b_send = ASResultParser.ConcatByteArrays(b_send, data);
                    ASResultParser.byteArrayToHex(b_send);
                }
                // Data lengths are checked per frame type, excluding the frame byte. UID needs
                // exactly 16 bytes and URL at most 18 bytes. EID needs 33 bytes, for example a
                // 64-hex-char key plus a 2-hex-char counter from setEIDSlot. TLM takes any
                // payload.
                if((frametype == 0x00) && (data.length == 16)){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RW_ADV_SLOT),b_send);
                }
                else if((frametype == 0x10) && (data.length <= 18)){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RW_ADV_SLOT),b_send);
                }
                else if(frametype == 0x20){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RW_ADV_SLOT),b_send);
                }
                else if((frametype == 0x30) && (data.length == 33)){
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RW_ADV_SLOT),b_send);
                }
                else if (frametype == 0xFF){
                    byte[] aux = ASResultParser.hexStringToByteArray("00");
                    _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.RW_ADV_SLOT),aux);
                }
                else{
                    // Any other frame type, or a length that fails its check, writes nothing and
                    // stores RWADVSLOT_DATA_ERR as the write status, so a chained waitforWrite
                    // returns that code.
                    _condev.setWriteStatus(ASUtils.RWADVSLOT_DATA_ERR);
                    if(getcall){
                        err = _condev.writeStatus;
                        _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                    }
                }
                if(getcall) {
                    err = waitforWrite(tout_cb);
                    _eidcb.onWriteEDSTCharacteristic(err, _condev.Characteristic);
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void setResetFactory () {
        setResetFactory(true);
    }
    /**
     * Writes a fixed one-byte value to the FACTORY_RESET characteristic. No confirmation or
     * argument is required by this code.
     */
    private static void setResetFactory (final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                byte[] b1 = ASResultParser.hexStringToByteArray("0b");
                _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.FACTORY_RESET), b1);
                if(getcall){
                    err = waitforWrite(tout_cb);
                    _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                }
            }
        };
        new Thread(runnable1).start();
    }

    public static void getRemainConnectable () {
        getRemainConnectable(true);
    }
    private static void getRemainConnectable (boolean getcall) {
        readThread(ASEDSTDefs.REMAIN_CONNECTABLE, getcall);
    }

    public static void setRemainConnectable (boolean state) {
        setRemainConnectable(state, true);
    }
    private static void setRemainConnectable (final boolean state, final boolean getcall) {
        _condev.setWriteStatus(ASUtils.WRITE_WAIT);
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                // The flag is sent as one byte: "01" when true, "00" when false.
                String state_char = "00";
                if(state){
                    state_char = "01";
                }
                byte[] b1 = ASResultParser.hexStringToByteArray(state_char);
                _condev.writeCharacteristic(_condev.findCharacteristic(ASEDSTDefs.REMAIN_CONNECTABLE), b1);
                if(getcall){
                    err = waitforWrite(tout_cb);
                    _eidcb.onWriteEDSTCharacteristic(err,_condev.Characteristic);
                }
            }
        };
        new Thread(runnable1).start();
    }

    /**
     * Runs on the caller's worker thread and applies the per-slot settings in a fixed order: lazy
     * capability read, active slot, advertising interval, radio tx power, then adv tx power. Each
     * setter is started with getcall=false and awaited with waitforWrite(timeout). The first
     * status other than OK is returned, which may be a read status from the capability fetch. On
     * success it returns WRITE_OK from the last wait.
     */
    private static int setGeneralCharsToSlot(int slot, int adv_int, int tx_power, int adv_tx_power, int timeout){
        int err;

        if(max_slots == 0){
            getBroadcastCapabilities(false);
            err = waitforRead(30);
            if(err != ASUtils.READ_OK){
                return err;
            }
            parseBroadcastCapabilities(_condev.Characteristic.getValue());
        }

        // Slot selection must come first because the later writes carry no slot number; they land
        // on whichever slot is active.
        setActiveSlot(slot,false);
        err = waitforWrite(timeout);
        if(err == ASUtils.WRITE_OK) {
            setAdvertisingInterval(adv_int, false);
            err = waitforWrite(timeout);
            if (err == ASUtils.WRITE_OK) {
                setRadioTxPower(tx_power, false);
                err = waitforWrite(timeout);
                if (err == ASUtils.WRITE_OK){
                    // Passing NO_SET_ADV_TX_POWER skips the advertised tx power write and leaves
                    // the slot's current value in place.
                    if(adv_tx_power != ASEDSTDefs.NO_SET_ADV_TX_POWER){
                        setAdvTxPower(adv_tx_power, false);
                        err = waitforWrite(timeout);
                        if (err != ASUtils.WRITE_OK){
                            return err;
                        }
                    }
                }
                else {
                    return err;
                }
            }
            else {
                return err;
            }
        }
        else {
            return err;
        }
        return err;
    }

    /**
     * Writes general settings, then the UID frame. data is a hex string that must decode to
     * exactly 16 bytes (32 hex chars); otherwise setRWAdvSlot stores RWADVSLOT_DATA_ERR and the
     * wait returns it.
     */
    private static int setUIDSlot(int slot, int adv_int, int tx_power, int adv_tx_power, String data, int timeout){
        int err;

        err = setGeneralCharsToSlot(slot, adv_int, tx_power, adv_tx_power, timeout);
        if(err == ASUtils.WRITE_OK) {
            setRWAdvSlot(0x00, ASResultParser.hexStringToByteArray(data), false);
            err = waitforWrite(timeout);
            if (err == ASUtils.WRITE_OK) {
            }
            else {
                return err;
            }
        }
        else {
            return err;
        }
        return err;
    }

    /**
     * ParseUrlToSend turns the URL into the hex payload of a URL frame. An empty result means the
     * URL could not be encoded, and the method returns RWADVSLOT_DATA_ERR without writing the slot
     * frame, although the general settings are already written. The encoded payload must also be
     * at most 18 bytes.
     */
    private static int setURLSlot(int slot, int adv_int, int tx_power, int adv_tx_power, String data, int timeout){
        int err;

        err = setGeneralCharsToSlot(slot, adv_int, tx_power, adv_tx_power, timeout);
        if(err == ASUtils.WRITE_OK) {
            String data_scheme_url = ASResultParser.ParseUrlToSend(data);
            if(data_scheme_url.equals("")){
                err = ASUtils.RWADVSLOT_DATA_ERR;
                EIDSlotWriteStatus = ASUtils.WRITE_ERROR;
                return err;
            }
            setRWAdvSlot(0x10, ASResultParser.hexStringToByteArray(data_scheme_url), false);
            err = waitforWrite(timeout);
            if (err == ASUtils.WRITE_OK) {
            }
            else {
                return err;
            }
        }
        else {
            return err;
        }
        return err;
    }

    /**
     * A TLM frame carries no caller data, so only the frame-type byte is written after the general
     * settings.
     */
    private static int setTLMSlot(int slot, int adv_int, int tx_power, int adv_tx_power, int timeout){
        int err;

        err = setGeneralCharsToSlot(slot, adv_int, tx_power, adv_tx_power, timeout);
        if(err == ASUtils.WRITE_OK) {
            setRWAdvSlot(0x20, null, false);
            err = waitforWrite(timeout);
            if (err == ASUtils.WRITE_OK) {
            }
            else {
                return err;
            }
        }
        else {
            return err;
        }
        return err;
    }

    /**
     * Provisions an EID slot in this order: read the beacon's public ECDH key, apply the general
     * settings, fetch the service key from the cloud, write service key plus counter to the slot,
     * read the slot back for its clock and initial EID, and register the beacon. Each step waits
     * for the previous one, and the first failure is returned. data must hold at least 32 hex
     * characters.
     */
    private static int setEIDSlot(int slot, int adv_int, int tx_power, int adv_tx_power, String data, int timeout){
        String public_key, random, counter;
        int err;

        /*** FIRST GET THE BEACON KEY FROM CHARACTERISTIC ***/
        getPublicECDHKey(false);
        err = waitforRead(30);
        if(err != ASUtils.READ_OK){
            return err;
        }
        // Kept as hex and later sent, base64-encoded, as beaconEcdhPublicKey.
        public_key = ASResultParser.byteArrayToHex(_condev.Characteristic.getValue());

        err = setGeneralCharsToSlot(slot, adv_int, tx_power, adv_tx_power, timeout);
        if(err == ASUtils.WRITE_OK) {

            // data is split at 32 hex characters. The first 16 bytes become the advertised id, and
            // the remainder is the counter, sent as the rotation exponent. For example, a trailing
            // "0a" gives a rotationPeriodExponent of 10.
            random = data.substring(0,32);
            counter = data.substring(32);
            // Cleared before the request so the key written below can only come from this run's
            // response.
            serviceEcdhPublicKey = "";

            /*** GET THE SERVER KEY FROM THE CLOUD ***/
            getEphimeral();
            // Polls every 10 ms until the getEphimeral callback, or its immediate credential
            // failure, sets getKeys. An interrupted sleep returns WRITE_ERR_EID.
            while(!getKeys){
                try{
                    Thread.sleep(10);
                }
                catch(Exception e){
                    err = ASUtils.WRITE_ERR_EID;
                    return err;
                }

            }
            // The flag is reset so the next EID slot waits for a fresh response instead of passing
            // straight through.
            getKeys = false;
            // WRITE_OK_EID from the callback means serviceEcdhPublicKey now holds a key; any other
            // value is returned as the error.
            err = error_write_eid;
            if(err != ASUtils.WRITE_OK_EID){
                return err;
            }

            /*** SET SERVER KEY ON SERVICE ***/
            setRWAdvSlot(0x30, ASResultParser.hexStringToByteArray(serviceEcdhPublicKey + counter),false);
            err = waitforWrite(timeout);
            if(err != ASUtils.WRITE_OK){
                return err;
            }
            /*** GET ADV_PACKET FROM SLOT AND CREATE BEACON IN GOOGLE CLOUD ***/
            getRWAdvSlot(false);
            err = waitforRead(30);
            if(err != ASUtils.READ_OK){
                return err;
            }
            byte[] value = _condev.Characteristic.getValue();
            // In the slot's hex dump, characters 4 to 11 are a four-byte big-endian number. For
            // example, "00001234" is 4660, and adding 15 gives 4675, which is sent as
            // initialClockValue.
            long rotExp = Long.parseLong(ASResultParser.byteArrayToHex(value).substring(4,12), 16) + 15;
            String initialCounter = String.valueOf(rotExp);
            // Everything after the first six bytes (hex index 12 onward) is taken as the initial
            // EID.
            String EID = ASResultParser.byteArrayToHex(value).substring(12,ASResultParser.byteArrayToHex(value).length());

            /*** registerBeacon API call in Google's API ***/
            registerBeacon(random, public_key, Integer.parseInt(counter,16), initialCounter, EID);
            while(!getRegBeacon){
                try{
                    Thread.sleep(10);
                }
                catch(Exception e){
                    err = ASUtils.WRITE_ERR_EID;
                    return err;
                }

            }
            getRegBeacon = false;
            err = error_write_eid;
            // The cloud success code is translated to WRITE_OK so setEDSTSlots can treat EID slots
            // like every other slot type.
            if(err == ASUtils.WRITE_OK_EID){
                err = ASUtils.WRITE_OK;
            }
            else{
                // ERROR Resource Creation
                return err;
            }
        }
        else {
            return err;
        }

        return ASUtils.WRITE_OK;
    }

    /**
     * Builds the registration JSON and sends it through client.registerBeacon. Completion is
     * signalled by setting error_write_eid and then getRegBeacon, which setEIDSlot polls. A
     * missing client or project id sets both at once with CREDENTIALS_ERROR_EID, so the waiting
     * loop ends without any network call.
     */
    private static void registerBeacon(String id, String beaconKey, final int initialEIDCounter,
                                                 String serviceKey, String initialEID){

        if(client==null){
            error_write_eid = ASUtils.CREDENTIALS_ERROR_EID;
            getRegBeacon = true;
            return;
        }

        // The literal string "null" is rejected along with the empty string, covering a project id
        // that was produced by converting a null to text.
        if(projectid.equals("") || projectid.equals("null")){
            error_write_eid = ASUtils.CREDENTIALS_ERROR_EID;
            getRegBeacon = true;
            return;
        }
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "registerBeacon - REGISTERING FAILED: " + e.toString());
                error_write_eid = ASUtils.WRITE_ERR_EID;
                getRegBeacon = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The body is read before the status check so that the error JSON of a failed
                // response can be logged.
                String strResponse = response.body().string();

                if(response.isSuccessful()) {
                    Log.i(TAG, "registerBeacon - SUCCESSFULL");
                    error_write_eid = ASUtils.WRITE_OK_EID;
                }
                else{
                    try {
                        // An error body of the form {"error": {"message", "status"}} is only
                        // logged. WRITE_ERR_EID is stored whether or not that parse succeeds.
                        JSONObject JSONError = new JSONObject(strResponse).getJSONObject("error");
                        Log.i(TAG, "registerBeacon - UNSUCCESSFULL: " + JSONError.getString("message") + " "
                                + JSONError.getString("status"));
                    } catch (JSONException jsonError) {
                        Log.i(TAG, "registerBeacon - PARSING JSON EXCEPTION: " + jsonError.toString());
                    }
                    error_write_eid = ASUtils.WRITE_ERR_EID;
                }
                getRegBeacon = true;
            }
        };
        JSONObject beaconObj, advId, ephAjust;
        try {
            beaconObj = new JSONObject();
            // Every hex string is decoded to bytes and base64-encoded before it goes into the
            // JSON; the exponent is the only plain number.
            advId = new JSONObject().put("type", "EDDYSTONE").put("id", ASUtils.base64Encode(ASResultParser.hexStringToByteArray(id)));

            beaconObj.put("advertisedId", advId);

            beaconObj.put("status","ACTIVE");

            ephAjust = new JSONObject().put("beaconEcdhPublicKey", ASUtils.base64Encode(ASResultParser.hexStringToByteArray(beaconKey)))
                                        .put("serviceEcdhPublicKey", ASUtils.base64Encode(ASResultParser.hexStringToByteArray(serviceEcdhPublicKey)))
                                        .put("rotationPeriodExponent", initialEIDCounter)
                                        .put("initialClockValue", serviceKey)
                                        .put("initialEid",ASUtils.base64Encode(ASResultParser.hexStringToByteArray(initialEID)));

            beaconObj.put("ephemeralIdRegistration", ephAjust);
            Log.i(TAG, "registerBeacon - request:" + beaconObj.toString(2));
        } catch (JSONException jsonError) {
            Log.i(TAG, "registerBeacon - PARSING JSON EXCEPTION: " + jsonError.toString());
            return;
        }
        // The request runs asynchronously, and this method returns before the callback fires.
        client.registerBeacon(responseCallback, beaconObj, projectid);
    }

    /**
     * Must be called after the constructor, because the constructor resets both values; it is
     * needed before any EID registration or lookup.
     */
    public static void setClient_ProjectId(ProximityBeacon proximityBeacon, String projid){
        client = proximityBeacon;
        projectid = projid;
    }

    /**
     * Requests the service's ephemeral-ID registration parameters. On a parsed response, the
     * base64 serviceEcdhPublicKey is converted to hex and stored in the shared field. Completion
     * is signalled through error_write_eid and getKeys, following the same protocol as
     * registerBeacon.
     */
    private static void getEphimeral() {
        if(client==null){
            error_write_eid = ASUtils.CREDENTIALS_ERROR_EID;
            getKeys = true;
            return;
        }
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "getEphimeral - GETTING EPHIMERAL IDS FAILED: " + e.toString());
                error_write_eid = ASUtils.WRITE_ERR_EID;
                getKeys = true;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String strResponse = response.body().string();

                if (!response.isSuccessful()){
                    Log.i(TAG, "getEphimeral - UNSUCCESSFULL CALL: " + response.toString());
                    error_write_eid = ASUtils.WRITE_ERR_EID;
                }
                try {
                    JSONObject returnedJSON = new JSONObject(strResponse);
                    Log.i(TAG, "getEphimeral - GET EPHIMERAL RESPONSE: " + returnedJSON.toString(2));
                    // The key arrives base64-encoded and is stored as hex, because setEIDSlot
                    // concatenates it with the hex counter before decoding to bytes.
                    serviceEcdhPublicKey = ASUtils.toHexString(ASUtils.base64Decode(returnedJSON.getString("serviceEcdhPublicKey")));
                    Log.i(TAG, "getEphimeral - PUBLIC SERVICE KEY: " + serviceEcdhPublicKey);
                } catch (JSONException ex) {
                    Log.i(TAG, "getEphimeral - ERROR CREATING JSON: " + ex.toString());
                    error_write_eid = ASUtils.WRITE_ERR_EID;
                    getKeys = true;
                    return;
                }
                error_write_eid = ASUtils.WRITE_OK_EID;
                getKeys = true;
            }
        };
        client.getEphemeralIdRegistrationParams(responseCallback);
    }

    /**
     * Resolves the EID currently configured in a slot of the connected beacon. After the
     * credential checks, it selects the slot, reads the slot data, requires an EID frame, and asks
     * the cloud for the beacon registered under that EID. Every outcome goes to onGetEIDInClear as
     * a status code, a beacon name and a message.
     */
    public static void getEIDInClear(final int slot) {
        Runnable runnable1 = new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "Client is null");
                    return;
                }
                // The null check has to precede the equals calls below, which would otherwise
                // throw on a null project id.
                if(projectid == null) {
                    _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "Project Id is null");
                    return;
                }
                if(projectid.equals("") || projectid.equals("null")) {
                    _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","projectid is null");
                    return;
                }
                // The slot must be active before RW_ADV_SLOT is read, since the read returns only
                // the active slot's frame.
                setActiveSlot(slot,false);
                if(waitforWrite(30) != ASUtils.WRITE_OK){
                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","Couldn't set slot");
                    return;
                }

                getRWAdvSlot(false);
                if(waitforRead(30) != ASUtils.READ_OK){
                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","Couldn't get slot data");
                    return;
                }
                byte[] value = _condev.Characteristic.getValue();
                // The first byte of the slot data is the frame type, and 0x30 is the EID frame
                // type listed above setRWAdvSlot.
                if(!ASResultParser.byteArrayToHex(value).substring(0,2).equals("30")){
                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","Incorrect read data");
                    return;
                }
                // The same offset as in setEIDSlot: the EID starts at hex index 12, after six
                // bytes of header.
                String EID = ASResultParser.byteArrayToHex(value).substring(12,ASResultParser.byteArrayToHex(value).length());
                // Call to Google Cloud Api
                client.getBeacon(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Read data on the worker thread
                        final String responseData = response.body().string();
                        JSONObject returnedJSON = null;
                        String err = "";
                        try {
                            returnedJSON = new JSONObject(responseData);
                            String status = returnedJSON.getString("status");
                            // A registered beacon that is not ACTIVE is reported as READ_ERROR,
                            // with its status string as the message.
                            if(!status.equals("ACTIVE")){
                                _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",status);
                                return;
                            }
                            status = returnedJSON.getString("beaconName");
                            // The beaconName with its "beacons/3!" prefix stripped is returned as
                            // the second argument, and the status as the third.
                            status = status.replace("beacons/3!","");
                            _eidcb.onGetEIDInClear(ASUtils.READ_OK,status,returnedJSON.getString("status"));
                        } catch (Exception ex1) {
                            try{
                                err = new JSONObject(responseData).getJSONObject("error").getString("status");
                                _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",err);
                            } catch(Exception ex2){
                                _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",ex2.toString());
                            }
                            return;
                        }
                    }
                }, "beacons/4!"+EID, projectid);
            }
        };
        new Thread(runnable1).start();
    }

    /**
     * Works from a scan result, without a connection, and does nothing at all when no callback has
     * been set. The lookup runs on a new thread and uses the same credential checks and cloud
     * query as getEIDInClear.
     */
    public static void getEIDInClearByTheAir(final ScanResult result) {
        if(_eidcb != null){
            Runnable runnable1 = new Runnable() {
                @Override
                public void run() {
                    if (client == null) {
                        _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "Client is null");
                        return;
                    }
                    if(projectid == null) {
                        _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "Project Id is null");
                        return;
                    }
                    if(projectid.equals("") || projectid.equals("null")) {
                        _eidcb.onGetEIDInClear(ASUtils.CREDENTIALS_ERROR_EID, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","projectid is null");
                        return;
                    }
                    // 105 is the advertising type of an Eddystone-EID packet
                    if(ASResultParser.getAdvertisingType(result) != 105){
                        _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx","Is not an Eddystone-EID packet");
                        return;
                    }
                    // Characters 26 to 41 of the raw scan record's hex form are 16 hex characters,
                    // so the EID is the 8 bytes starting at byte 13 of the record.
                    String EID = ASResultParser.byteArrayToHex(result.getScanRecord().getBytes()).substring(26,42);

                    // Call to Google Cloud Api
                    client.getBeacon(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",e.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Read data on the worker thread
                            final String responseData = response.body().string();
                            JSONObject returnedJSON = null;
                            String err = "";
                            try {
                                returnedJSON = new JSONObject(responseData);
                                String status = returnedJSON.getString("status");
                                if(!status.equals("ACTIVE")){
                                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",status);
                                    return;
                                }
                                status = returnedJSON.getString("beaconName");
                                status = status.replace("beacons/3!","");
                                _eidcb.onGetEIDInClear(ASUtils.READ_OK,status,returnedJSON.getString("status"));
                            } catch (Exception ex1) {
                                try{
                                    err = new JSONObject(responseData).getJSONObject("error").getString("status");
                                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",err);
                                } catch(Exception ex2){
                                    _eidcb.onGetEIDInClear(ASUtils.READ_ERROR, "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx",ex2.toString());
                                }
                                return;
                            }
                        }
                    }, "beacons/4!" + EID, projectid);
                }
            };
            new Thread(runnable1).start();
        }
    }

    /**
     * Selects the slot, then sends frame type 0xFF, which makes setRWAdvSlot write its one-byte
     * empty-slot value. It returns the status of the first step that fails, or the final write's
     * status.
     */
    private static int eraseSlot(int slot, int timeout){

        int err;

        setActiveSlot(slot,false);

        err = waitforWrite(timeout);
        if(err != ASUtils.WRITE_OK){
            return err;
        }

        setRWAdvSlot(0xFF,null,false);
        err = waitforWrite(timeout);

        return err;
    }

    /**
     * Reads back every slot on one worker thread. For each index it selects the slot and then
     * reads the interval, radio tx power, advertised tx power and frame data, building one
     * ASEDSTSlot per slot. The first failure reports its status with a null array and stops. The
     * beacon is left with the last slot active.
     */
    public static void getEDSTSlots(){
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                if(max_slots == 0){
                    getBroadcastCapabilities(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    parseBroadcastCapabilities(_condev.Characteristic.getValue());
                }
                ASEDSTSlot[] slots = new ASEDSTSlot[max_slots];
                for(int i = 0; i < max_slots; i++){
                    setActiveSlot(i,false);
                    err = waitforWrite(10);
                    if(err != ASUtils.WRITE_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    getAdvertisingInterval(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    // The whole characteristic value is parsed as one hex number; a two-byte value
                    // "03e8" gives 1000.
                    int adv_int = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()),16);
                    getRadioTxPower(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    // The byte is parsed as unsigned 0 to 255, so values with bit 7 set are
                    // converted from two's complement. For example, 0xEC = 236 gives (236 ^ 0xFF)
                    // + 1 = 20, so the result is -20.
                    int tx_pwr = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()),16);
                    if((tx_pwr & 0x80) == 0x80){
                        tx_pwr = (tx_pwr ^ 0xFF) + 1;
                        tx_pwr = tx_pwr * (-1);
                    }
                    getAdvTxPower(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    int adv_txpwr = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()),16);
                    if((adv_txpwr & 0x80) == 0x80){
                        adv_txpwr = (adv_txpwr ^ 0xFF) + 1;
                        adv_txpwr = adv_txpwr * (-1);
                    }
                    getRWAdvSlot(false);
                    err = waitforRead(30);
                    if(err != ASUtils.READ_OK){
                        _eidcb.onGetEDSTSlots(err, null);
                        return;
                    }
                    String data = ASResultParser.byteArrayToHex(_condev.Characteristic.getValue());
                    // The first byte of the frame data is the frame type; the frame-type comment
                    // above setRWAdvSlot lists the codes.
                    int frame_type = Integer.parseInt(data.substring(0,2), 16);
                    String real_data = "";
                    // A value consisting of the frame byte alone is reported with data "00". A
                    // frame type outside the four cases leaves real_data empty.
                    if(data.length() > 2) {
                        switch (frame_type) {
                            case 0x00:
                                // UID and URL data skip two bytes (4 hex chars), while TLM and EID
                                // skip only the frame byte. URL data is then decoded from its
                                // encoded form by ParseUrlRx.
                                real_data = data.substring(4, data.length());
                                break;
                            case 0x10:
                                real_data = data.substring(4, data.length());
                                real_data = ASResultParser.ParseUrlRx(real_data);
                                break;
                            case 0x20:
                                real_data = data.substring(2, data.length());
                                break;
                            case 0x30:
                                real_data = data.substring(2, data.length());
                                break;
                        }
                    }
                    else{
                        real_data = "00";
                    }
                    slots[i] = new ASEDSTSlot(frame_type,adv_int,tx_pwr,adv_txpwr,real_data);
                }
                _eidcb.onGetEDSTSlots(ASUtils.READ_OK, slots);
            }
        };
        new Thread(runnable1).start();
    }

    /**
     * Writes slots sequentially, with array index i addressing slot i. Each entry dispatches on
     * its frame type to the matching slot routine, using a 10 s wait per step. The first failure
     * is reported through onEDSTSlotsWrite and stops the loop; slots already written keep their
     * new settings. Success is reported once, after all entries are done.
     */
    public static void setEDSTSlots(final ASEDSTSlot slots[]){
        Runnable runnable1 = new Runnable() {
            int err;
            @Override
            public void run() {
                int i;
                int array_length = slots.length;
                for(i = 0; i < array_length; i++){
                    if(slots[i] == null){
                        // null entries leave the slot untouched
                    }
                    else if(slots[i].frame_type == 0x00){
                        err = setUIDSlot(i, slots[i].adv_int, slots[i].tx_power, slots[i].adv_tx_power, slots[i].data, 10);
                        if(err != ASUtils.WRITE_OK){
                            _eidcb.onEDSTSlotsWrite(err);
                            return;
                        }
                    }
                    else if(slots[i].frame_type == 0x10){
                        err = setURLSlot(i, slots[i].adv_int, slots[i].tx_power, slots[i].adv_tx_power, slots[i].data, 10);
                        if(err != ASUtils.WRITE_OK){
                            _eidcb.onEDSTSlotsWrite(err);
                            return;
                        }
                    }
                    else if(slots[i].frame_type == 0x20){
                        err = setTLMSlot(i, slots[i].adv_int, slots[i].tx_power, slots[i].adv_tx_power, 10);
                        if(err != ASUtils.WRITE_OK){
                            _eidcb.onEDSTSlotsWrite(err);
                            return;
                        }
                    }
                    else if(slots[i].frame_type == 0x30){
                        err = setEIDSlot(i, slots[i].adv_int, slots[i].tx_power, slots[i].adv_tx_power, slots[i].data, 10);
                        if(err != ASUtils.WRITE_OK){
                            _eidcb.onEDSTSlotsWrite(err);
                            return;
                        }
                    }
                    else if(slots[i].frame_type == 0xFF){
                        err = eraseSlot(i, 10);
                        if(err != ASUtils.WRITE_OK){
                            _eidcb.onEDSTSlotsWrite(err);
                            return;
                        }
                    }
                    else{
                        // An unrecognised frame type stops the whole batch before that slot is
                        // touched, and later entries are not processed.
                        _eidcb.onEDSTSlotsWrite(ASUtils.FRAMETYPE_NOT_VALID);
                        return;
                    }
                }
                _eidcb.onEDSTSlotsWrite(ASUtils.WRITE_OK);
            }
        };
        new Thread(runnable1).start();
    }
}

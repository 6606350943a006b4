/*
 * Reads and writes a device's iBeacon settings over BLE characteristics, running each operation on
 * a new background thread. Before starting, a write sets ASConDevice's shared write status to
 * WRITE_WAIT and a read sets its read status to READ_WAIT; waitforWrite and waitforRead then poll
 * those statuses until the connection changes them. The public methods report results through the
 * stored callback. The private overloads called with getcall false skip the callback, so
 * setiBeaconSlot and getiBeaconSlots can chain steps and poll the status themselves. All state is
 * static, so the latest constructor call sets the connection, callback and timeout for every
 * instance.
 */
package com.obvetor.ibks_sdk.iBeaconService;

import com.obvetor.ibks_sdk.EDSTService.ASEDSTDefs;
import com.obvetor.ibks_sdk.connections.ASConDevice;
import com.obvetor.ibks_sdk.scanner.ASResultParser;
import com.obvetor.ibks_sdk.utils.ASUtils;

import java.util.concurrent.TimeUnit;

public class ASiBeaconService {
	
	/**
	 * Timeout in seconds for the waits behind public calls; a value of 10 gives 50 polls of 200 ms
	 * each.
	 */
	static int tout_cb;
	private static String TAG = "ASiBeaconService";
	static ASiBeaconCallback _ibeaconcb;
	static ASConDevice _condev;
	/**
	 * Signed tx power values read from the broadcast capabilities characteristic. It stays null
	 * until the first setRadioTxPower loads it, and later calls reuse it.
	 */
	static byte[] supported_radio_tx_power;
	
	
	public ASiBeaconService(ASConDevice condev,ASiBeaconCallback iBeaconCallback, int timeout_act_cb){
		_condev = condev;
		_ibeaconcb = iBeaconCallback;
		tout_cb=timeout_act_cb;
	}
	
	/**
	 * Polls every 200 ms and gives up after tout*5 polls, so tout is in seconds: 30 means 150
	 * polls, about 30 s. With tout zero or negative the counter never equals tout*5, so the loop
	 * ends only when the status changes.
	 */
	private static int waitforWrite(int tout){
		int i = 0, status;
		
		while (ASConDevice.writeStatus == ASUtils.WRITE_WAIT){
			try {
				TimeUnit.MILLISECONDS.sleep(200);
				i++;
				if(i == (tout*5)){
					if (ASConDevice.writeStatus == ASUtils.WRITE_WAIT){
						status=ASUtils.WRITE_TIMEOUT;
						return status;
					}
				}
			} catch (InterruptedException e) {
				status=ASUtils.WRITE_ERROR;
				return status;
			}	
		}
		// Whatever the connection stored, either WRITE_OK or an error code.
		status=ASConDevice.writeStatus;
		return status;
		
	}
	
	private static int waitforRead(int tout){
		int i = 0, status;
		
		while (ASConDevice.readStatus == ASUtils.READ_WAIT){
			try {
				TimeUnit.MILLISECONDS.sleep(200);
				i++;
				if(i == (tout*5)){
					if (ASConDevice.readStatus == ASUtils.READ_WAIT){
						status=ASUtils.READ_TIMEOUT;
						return status;
					}
				}
			} catch (InterruptedException e) {
				status=ASUtils.READ_ERROR;
				return status;
			}	
		}
		status=ASConDevice.readStatus;
		return status;
	}
	
	
	/**
	 * Starts a read of the named characteristic on a new thread. With getcall false the caller
	 * must poll waitforRead and take the value from _condev.Characteristic itself. With getcall
	 * true the thread waits tout_cb seconds and passes the value to the callback, or null if the
	 * status is not READ_OK.
	 */
	private static void readThread(final String characteristic, final boolean getcall){
		
		// Set synchronously, before the thread starts, so a caller polling right after this
		// returns sees the wait state rather than the previous result.
		ASConDevice.readStatus=ASUtils.READ_WAIT;	
		
		final Runnable readt = new Runnable() { 
			int err;
			byte[] retval;
			public void run() {
						
					_condev.readCharacteristic(_condev.findCharacteristic(characteristic));
					
					if(getcall){
						err = waitforRead(tout_cb);
						if(err == ASUtils.READ_OK){
							retval = _condev.Characteristic.getValue();
						}else{
							retval=null;
						}
					
						_ibeaconcb.onReadiBeaconCharacteristic(err, _condev.Characteristic, retval);
					}
					
			}
		};
		new Thread(readt).start();
	}
	
	public static void getActiveSlot(){
		getActiveSlot(true);
	}
	
	private static void getActiveSlot(boolean getcall){
		readThread(ASiBeaconDefs.ACTIVE_SLOT,getcall);
	}
	
	public static void setActiveSlot(final int slot){
		setActiveSlot(slot , true);	
	}
	
	/**
	 * Writes the slot number as one byte. This wait is fixed at 30 s rather than tout_cb.
	 */
	private static void setActiveSlot(final int slot, final boolean getcall){
		
		// Set before the thread starts, for the same reason as the read status in readThread.
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable writet = new Runnable() { 
			int err;
			
			public void run() {
				if(slot<ASiBeaconDefs.MAX_iBEACON_SLOTS){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.ACTIVE_SLOT), ASResultParser.intToHexByteArray(1, slot));
					if(getcall){
						err = waitforWrite(30);
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}else{
					// Storing the error as the write status lets a chained caller's waitforWrite
					// return it at once instead of timing out.
					_condev.setWriteStatus(ASUtils.SLOT_ID_NOT_VALID);
					if(getcall){
						_ibeaconcb.onWriteiBeaconCharacteristic(ASUtils.SLOT_ID_NOT_VALID, null);
					}
				}
			}
			
		};
		new Thread(writet).start();
	}
	
	public static void getAdvertisingInterval(){
		getAdvertisingInterval(true);
	}
	private static void getAdvertisingInterval(boolean getcall){
		readThread(ASiBeaconDefs.ADVERTISING_INTERVAL,getcall);
	}
	
	public static void setAdvertisingInterval(final int ms){
		setAdvertisingInterval(ms , true);
	}
	
	/**
	 * The interval is encoded with intToHexByteArray at length 2; values above 65535 are rejected
	 * first, with ADVINT_VAL_ERR reported through the status and the callback.
	 */
	private static void setAdvertisingInterval(final int ms, final boolean getcall){
		
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable Writet = new Runnable() { 
			int err ;
			
			public void run() {
				if(ms>65535){
					err=ASUtils.ADVINT_VAL_ERR;
					_condev.setWriteStatus(err);
					if(getcall){	
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}
				else{
					_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.ADVERTISING_INTERVAL), ASResultParser.intToHexByteArray(2, ms));
					if(getcall){	
						err = waitforWrite(tout_cb);
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}
			}
		};	
		new Thread(Writet).start();
	}
	
	private static void getBroadcastCapabilities(final boolean getcall){
		readThread(ASEDSTDefs.BROADCAST_CAPABILITIES,getcall);
	}

	/**
	 * Copies res.length - 6 bytes, starting at offset IND_BC_RADIO_TX_POWER, into the cache.
	 */
	private static void parseBroadcastCapabilities(byte[] res){
		supported_radio_tx_power = new byte[res.length-6];
		System.arraycopy(res,ASEDSTDefs.IND_BC_RADIO_TX_POWER,supported_radio_tx_power,0,res.length-6);
	}
	
	
	
	public static void getRadioTxPower(){
		getRadioTxPower(true);
	}
	
	private static void getRadioTxPower(boolean getcall){
		readThread(ASiBeaconDefs.RADIO_TX_POWER,getcall);
	}
	
	public static void setRadioTxPower(final int txpower){
		setRadioTxPower(txpower , true);
	}
	
	/**
	 * Writes txpower only if it appears in the cached supported list. When the cache is empty, it
	 * first reads the capabilities without a callback, waiting up to 30 s. A failed read is
	 * reported as the write status, using the read's error code.
	 */
	private static void setRadioTxPower(final int txpower, final boolean getcall){
		
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable Writet = new Runnable() { 
			int err;
			boolean isSupportedTxpwr=false;
			
			public void run() {	
				if (supported_radio_tx_power==null){
					getBroadcastCapabilities(false);
					err = waitforRead(30);
					if(err == ASUtils.READ_OK){
						parseBroadcastCapabilities(_condev.Characteristic.getValue());
					}else{
						_condev.setWriteStatus(err);
						if(getcall){
							_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
						}
						return;
					}
				}
					
				for (int i = 0; i < supported_radio_tx_power.length; i++) {
					// The int is compared with a signed byte, so -20 matches a stored 0xEC; values
					// outside -128..127 never match.
					if(txpower==(supported_radio_tx_power[i])){
						isSupportedTxpwr=true;
						break;
					}
				}
				
				if(isSupportedTxpwr){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.RADIO_TX_POWER), ASResultParser.intToHexByteArray(1, txpower));
					if(getcall){
						err = waitforWrite(tout_cb);
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}
				else{
					_condev.setWriteStatus(ASUtils.TX_POWER_NOT_SUPP);
					if(getcall){
						err = ASUtils.TX_POWER_NOT_SUPP;
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}
			}
		};	
		new Thread(Writet).start();
	}
	
	public static void getAdvTxPower(){
		getAdvTxPower(true);
	}
	private static void getAdvTxPower(boolean getcall){
		readThread(ASiBeaconDefs.ADV_TX_POWER,getcall);
	}
	
	public static void setAdvTxPower(final int advtxpower){
		setAdvTxPower(advtxpower , true);
	}
	
	/**
	 * Writes the value as one byte with no range or support check.
	 */
	private static void setAdvTxPower(final int advtxpower,final boolean getcall){
		
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable writet = new Runnable() { 
			int err;
			
			public void run() {
				_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.ADV_TX_POWER), ASResultParser.intToHexByteArray(1, advtxpower));
				if(getcall){
					err = waitforWrite(tout_cb);
					_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
				}
			}
		};
		new Thread(writet).start();
	}
	
	public static void getUUIDMajorMinor(){
		getUUIDMajorMinor(true);
	}
	
	private static void getUUIDMajorMinor(boolean getcall){
		readThread(ASiBeaconDefs.UUID_MAJOR_MINOR,getcall);
	}
	
	public static void setUUIDMajorMinor(final boolean clearslot,final String UUID, final String Major, final String Minor){
		setUUIDMajorMinor(clearslot,UUID,Major,Minor , true);
	}
	
	/**
	 * With clearslot set, it writes a single 0x00 byte and ignores the strings. Otherwise UUID
	 * must be 32 chars and Major and Minor 4 each; the 40 chars are joined and sent through
	 * hexStringToByteArray.
	 */
	private static void setUUIDMajorMinor(final boolean  clearslot,final String UUID, final String Major, final String Minor, final boolean getcall){
		
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable writet = new Runnable() { 
			int err;
			
			public void run() {
				if(clearslot){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.UUID_MAJOR_MINOR), ASResultParser.hexStringToByteArray("00"));
					if(getcall){
						err = waitforWrite(tout_cb);
						_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
					}
				}else{
					if((UUID.length()==32) && (Major.length()==4) && (Minor.length()==4)){
						final String uuidmajorminor= UUID + Major + Minor;
						_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.UUID_MAJOR_MINOR), ASResultParser.hexStringToByteArray(uuidmajorminor));
						if(getcall){
							err = waitforWrite(tout_cb);
							_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
						}
					}else{
						_condev.setWriteStatus(ASUtils.UUIDMAJORMINOR_LENGTH_ERR);
						if(getcall){
							_ibeaconcb.onWriteiBeaconCharacteristic(ASUtils.UUIDMAJORMINOR_LENGTH_ERR, _condev.Characteristic);
						}
					}
				}
			}
		};
		new Thread(writet).start();
	}
	
	public static void getExtraByte(){
		getExtraByte(true);
	}
	
	private static void getExtraByte(boolean getcall){
		readThread(ASiBeaconDefs.EXTRA_BYTE,getcall);
	}
	
	public static void setExtraByte(final boolean extrabyte){
		setExtraByte(extrabyte , true);
	}
	
	private static void setExtraByte(final boolean extrabyte, final boolean getcall){
		
		ASConDevice.setWriteStatus(ASUtils.WRITE_WAIT);
		
		final Runnable writet = new Runnable() { 
			int err;
			
			public void run() {
				int extra_byte;
				if(extrabyte){
					extra_byte = 1;
				}else{
					extra_byte = 0;
				}
				
				_condev.writeCharacteristic(_condev.findCharacteristic(ASiBeaconDefs.EXTRA_BYTE), ASResultParser.intToHexByteArray(1, extra_byte));
				if(getcall){
					err = waitforWrite(tout_cb);
					_ibeaconcb.onWriteiBeaconCharacteristic(err, _condev.Characteristic);
				}
			}
		};
		new Thread(writet).start();
	}
	
	
	

	
	/**
	 * Runs on the caller's thread and chains the private setters with getcall false, returning the
	 * first status that is not WRITE_OK. The active slot is written first so that the later writes
	 * apply to that slot. A cleared slot writes only the empty UUID/Major/Minor value. Adv tx
	 * power is skipped when it equals NO_SET_ADV_TX_POWER.
	 */
	private static int setiBeaconSlot(int slotid, boolean clearslot,int advint,int txpwr, int advtxpower, String uuid, String major, String minor, boolean extbyte, int timeout){
		int err;
		
		setActiveSlot(slotid,false);
		err=waitforWrite(timeout);
		if(err != ASUtils.WRITE_OK){
			return err;
		}
		
		if(clearslot){
			
			setUUIDMajorMinor(clearslot, "","","", false);
			err=waitforWrite(timeout);
			if(err != ASUtils.WRITE_OK){
				return err;
			}
			
		}else{
			
			setAdvertisingInterval(advint, false);
			err = waitforWrite(timeout);
			if(err != ASUtils.WRITE_OK){
				return err;
			}
			setRadioTxPower(txpwr, false);
			err=waitforWrite(timeout);
			if(err != ASUtils.WRITE_OK){
				return err;
			}
			if(advtxpower!=ASiBeaconDefs.NO_SET_ADV_TX_POWER){
				
				setAdvTxPower(advtxpower, false);
				err=waitforWrite(timeout);
				if(err != ASUtils.WRITE_OK){
					return err;
				}
			}
			setUUIDMajorMinor(clearslot, uuid, major, minor, false);
			err = waitforWrite(timeout);
			if(err != ASUtils.WRITE_OK){
				return err;
			}
			setExtraByte(extbyte, false);
			err=waitforWrite(timeout);
			if(err != ASUtils.WRITE_OK){
				return err;
			}
		}
		
		return err;
	}
	
	
	/**
	 * The array index is used as the slot id, and null entries are skipped. Each step waits up to
	 * 10 s. The first failure is reported and stops the loop; success is reported once after all
	 * slots.
	 */
	public static void setiBeaconSlots(final ASiBeaconSlot[] slots){
		final Runnable setiBeaslot = new Runnable() { 
			public void run() {
				int err;
				for (int i = 0; i < slots.length; i++) {
					if(slots[i] != null){
						err = setiBeaconSlot(i,slots[i].clearslot, slots[i].adv_int, slots[i].tx_power, slots[i].adv_tx_power, 
								slots[i].UUID, slots[i].Major, slots[i].Minor, slots[i].ExtraByte, 10);
						if(err != ASUtils.WRITE_OK){
							_ibeaconcb.oniBeaconSlotsWrite(err);
							return;
						}
					}
				}
				_ibeaconcb.oniBeaconSlotsWrite(ASUtils.WRITE_OK);
			}
		};
		new Thread(setiBeaslot).start();
	}
	
	/**
	 * On one thread, for each slot id below MAX_iBEACON_SLOTS, it selects the slot and then reads
	 * five characteristics in turn. Any failed step reports its status with null slots and ends
	 * the run.
	 */
	public static void getiBeaconSlots(){
		final Runnable getiBeaslots = new Runnable() { 
			public void run() {
				int err,advint,txpwr,advtxpower;
				boolean clearslot, extbyte;
				String uuid, major, minor, uuidMajorMinor;
				
				// Filled by slot index; a slot's entry stays unset only if the loop has returned
				// early.
				ASiBeaconSlot slots[] = new ASiBeaconSlot[2];
				
				for (int i = 0; i < ASiBeaconDefs.MAX_iBEACON_SLOTS; i++) {
					
					setActiveSlot(i,false);
					err=waitforWrite(10);
					if(err != ASUtils.WRITE_OK){
						_ibeaconcb.onGetiBeaconSlots(err, null);
						return;
					}else{
						
						getAdvertisingInterval(false);
						err=waitforRead(30);
						if(err == ASUtils.READ_OK){
							// The bytes are read as one unsigned big-endian number, so 0x00 0x64
							// gives "0064", which is 100.
							advint = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()), 16);
						}else{
							_ibeaconcb.onGetiBeaconSlots(err, null);
							return;
						}
						
						
						getRadioTxPower(false);
						err=waitforRead(30);
						if(err == ASUtils.READ_OK){
							txpwr = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()), 16);
							// Converts a one-byte two's-complement value to a negative int. For
							// 0xEC = 236: 236 ^ 0xFF = 19, plus 1 = 20, times -1 = -20.
							if((txpwr & 0x80)==0x80){
								txpwr=((txpwr^0xFF)+1)*-1;
							}
						}else{
							_ibeaconcb.onGetiBeaconSlots(err, null);
							return;
						}
						
						
						getAdvTxPower(false);
						err=waitforRead(30);
						if(err == ASUtils.READ_OK){
							advtxpower = Integer.parseInt(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()), 16);
							if((advtxpower & 0x80)==0x80){
								advtxpower=((advtxpower^0xFF)+1)*-1;
							}
						}else{
							_ibeaconcb.onGetiBeaconSlots(err, null);
							return;
						}
						
						
						getUUIDMajorMinor(false);
						err=waitforRead(30);
						if(err == ASUtils.READ_OK){
							uuidMajorMinor = ASResultParser.byteArrayToHex(_condev.Characteristic.getValue());
						}else{
							_ibeaconcb.onGetiBeaconSlots(err, null);
							return;
						}
						
						
						getExtraByte(false);
						err=waitforRead(30);
						if(err == ASUtils.READ_OK){
							// Only a value of exactly "00" means false; any other content means
							// true.
							if(ASResultParser.byteArrayToHex(_condev.Characteristic.getValue()).equals("00")){
								extbyte=false;
							}else{
								extbyte=true;
							}
						}else{
							_ibeaconcb.onGetiBeaconSlots(err, null);
							return;
						}
						
						// A cleared slot reads back as at most one byte (two hex chars). Anything
						// longer is split as 32 UUID chars, then 4 major and 4 minor, so it must
						// be at least 40 chars, or 20 bytes.
						if(uuidMajorMinor.length()>2){
							clearslot=false;
							uuid=uuidMajorMinor.substring(0, 32);
							major=uuidMajorMinor.substring(32, 36);
							minor=uuidMajorMinor.substring(36, 40);
							slots[i] = new ASiBeaconSlot(clearslot, advint, txpwr, advtxpower, uuid, major, minor, extbyte);
						}else{
							clearslot=true;
							uuid="";
							major="";
							minor="";
							slots[i] = new ASiBeaconSlot(clearslot, advint, txpwr, advtxpower, uuid, major, minor, extbyte);
						}
						
					}
				}
				// Reached only after every slot has been read successfully.
				_ibeaconcb.onGetiBeaconSlots(ASUtils.READ_OK, slots);
			}
		};
		new Thread(getiBeaslots).start();
	}
	
}

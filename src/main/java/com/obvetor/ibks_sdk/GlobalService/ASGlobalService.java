/*
 * Reads and writes the global settings of a connected BLE device: name, GATT version, connection
 * period and window, a firmware-update request and a daily advertising on/off schedule. Each
 * public call does its work on a new thread and reports through the ASGlobalCallback given to the
 * constructor. The constructor stores the device, callback and timeout in static fields, so every
 * method uses whichever instance was built last. Reads go through readThread and waitforRead.
 * Writes set the device's write status to WRITE_WAIT, issue the GATT write, then poll with
 * waitforWrite until other code changes that status or the time runs out.
 */
package com.obvetor.ibks_sdk.GlobalService;

import com.obvetor.ibks_sdk.connections.ASConDevice;
import com.obvetor.ibks_sdk.scanner.ASResultParser;
import com.obvetor.ibks_sdk.utils.ASUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ASGlobalService {
	private static String TAG = ASGlobalService.class.getSimpleName();
	
	static ASConDevice _condev;
	static ASGlobalCallback _globalcb;
	/**
	 * Timeout in seconds, used by every read and by the firmware-update write. The other public
	 * writes wait a fixed 30 s, and each step of the on/off schedule waits 10 s.
	 */
	static int tout_cb;

    public ASGlobalService(ASConDevice condev, ASGlobalCallback globalCallback, int connection_timeout){
		_condev = condev;
		_globalcb = globalCallback;
        tout_cb = connection_timeout;
	}

	/**
	 * Polls the device's writeStatus every 200 ms and returns it once it leaves WRITE_WAIT, so
	 * other code must update that field. The timeout is in seconds at 5 polls per second: 30 gives
	 * 150 polls, about 30 s, before WRITE_TIMEOUT. An interrupt returns WRITE_ERROR. With a
	 * timeout of zero or below the count never matches, so it waits until the status changes.
	 */
	private static int waitforWrite(int timeout) {
		int auxCnt = 0;
		
		while (_condev.writeStatus == ASUtils.WRITE_WAIT){
			try {
				TimeUnit.MILLISECONDS.sleep(200);
			} catch (InterruptedException e) {
				return ASUtils.WRITE_ERROR;					
			}
			auxCnt++;	
			if (auxCnt == 5 * timeout){
				if (_condev.writeStatus == ASUtils.WRITE_WAIT)
					return ASUtils.WRITE_TIMEOUT;
			}
		}		
		return _condev.writeStatus;
	}
	
	/**
	 * Polls readStatus the same way, returning READ_TIMEOUT after timeout seconds or READ_ERROR on
	 * interrupt.
	 */
	private static int waitforRead(int timeout) {
		int auxCnt = 0;
		
		while (_condev.readStatus == ASUtils.READ_WAIT){
			try {
				TimeUnit.MILLISECONDS.sleep(200);
			} catch (InterruptedException e) {
				return ASUtils.READ_ERROR;					
			}
			auxCnt++;	
			if (auxCnt == 5 * timeout){
				if (_condev.readStatus == ASUtils.READ_WAIT)
					return ASUtils.READ_TIMEOUT;
			}
		}		
		return _condev.readStatus;
	}
	
	/**
	 * Starts a read of the characteristic with UUID ch on a new thread. readStatus is set to
	 * READ_WAIT on the calling thread first, so the waiter cannot pick up the result of an earlier
	 * read. With getcall false the read is issued but no callback follows.
	 */
	private static void readThread(String ch, boolean getcall){		
		_condev.readStatus = ASUtils.READ_WAIT;		
		
		final String characteristic = ch; 
		Runnable read = new Runnable() {				 
			private int err;				
			byte[] retval;
			 		
			@Override
			public void run() {			
				_condev.readCharacteristic(_condev.findCharacteristic(characteristic));
								
				if(getcall){
                    err = waitforRead(tout_cb);					
					// The value comes from the device's shared Characteristic field only after
					// READ_OK. Any other status hands the callback null.
					if(err==ASUtils.READ_OK){
						retval = _condev.Characteristic.getValue();
					}else{
						retval = null;
					}					

					_globalcb.onReadGlobalCharacteristic(err, _condev.Characteristic, retval);
				}
			}
		};

		new Thread(read).start();
	}
	
	/* GLOBAL */	
	
	//Get the Name of the BLE Device
	public static void getDeviceName(){
		getDeviceName(true);
	}
	
	private static void getDeviceName(boolean getcall){
		readThread(ASGlobalDefs.DEVICE_NAME, getcall);	
		return;
	}
	
	//Set the Name of the iBKS DIMO
	public static void setDeviceName(String devname){
		setDeviceName(devname, true);
	}
	
	/**
	 * The limit counts String characters, not the bytes that getBytes produces. A name longer than
	 * 20 characters is reported as DEV_NAME_LENGTH_ERR with a null characteristic, and writeStatus
	 * is left at WRITE_WAIT.
	 */
	private static void setDeviceName(String devname, boolean getcall){
		// WRITE_WAIT is set on the calling thread before the worker starts so that waitforWrite
		// cannot return the status of an earlier write. Every setter below follows the same order.
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {
				if (devname.length() <= 20){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.DEVICE_NAME), devname.getBytes());
					
					if(getcall){
						err = waitforWrite(30);
						_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
					}
				}
				else{
					if (getcall)
						_globalcb.onWriteGlobalCharacteristic(ASUtils.DEV_NAME_LENGTH_ERR, null);		
				}				
			}				 
		}).start();
		return;
	}
	
	//Check the version of the GATT profile
	public static void getGATTVersion(){
		getGATTVersion(true);
	}
	
	private static void getGATTVersion(boolean getcall){
		readThread(ASGlobalDefs.GATT_VERSION, getcall);
		return;
	}
	
	//Get the Connection period
	public static void getConnPeriod(){
        getConnPeriod(true);
    }

    private static void getConnPeriod(boolean getcall){
        readThread(ASGlobalDefs.CONN_PERIOD, getcall);
    }
	
	//Get the Connection window
	public static void getConnWindow(){
		getConnWindow(true);
	}
	
	private static void getConnWindow(boolean getcall){
		readThread(ASGlobalDefs.CONN_WINDOW, getcall);	
		return;
	}
	
	//Set the Connection Period
	public static void setConnPeriod(final int connperiod){
		setConnPeriod(connperiod, true);
	}
	
	/**
	 * Values up to 86400 are written as the 3-byte array from intToHexByteArray. Larger values
	 * give CONN_PER_WIN_VAL_ERR without any write. Negative values pass the check.
	 */
	private static void setConnPeriod(final int connperiod, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {	
				if (connperiod < 86401){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.CONN_PERIOD), 
							ASResultParser.intToHexByteArray(3,connperiod));
					
					if(getcall){
						err = waitforWrite(30);
						_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
					}
				}
				else{
					if (getcall)
						_globalcb.onWriteGlobalCharacteristic(ASUtils.CONN_PER_WIN_VAL_ERR, null);			
				}				
			}				 
		}).start();
		return;
	}
	
	//Set the Connection Window Interval
	public static void setWindowPeriod(final int winperiod){
		setWindowPeriod(winperiod, true);
	}
	
	private static void setWindowPeriod(final int winperiod, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {
				if (winperiod < 86401){
					_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.CONN_WINDOW),
							ASResultParser.intToHexByteArray(3, winperiod));
					
					if(getcall){
						err = waitforWrite(30);
						_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
					}
				}
				else{
					// A rejected value here also stores the error in writeStatus, unlike
					// setConnPeriod, so anything polling the device stops waiting.
					err = ASUtils.CONN_PER_WIN_VAL_ERR;
					_condev.setWriteStatus(err);

					if (getcall)
						_globalcb.onWriteGlobalCharacteristic(err, null);			
				}				
			}				 
		}).start();
		return;
	}

	//Request a firmware update
	public static void setFirmwareUpdate(){
		setFirmwareUpdate(true);
	}
	
	/**
	 * Writes the one-byte array from intToHexByteArray(1, 1) and waits tout_cb seconds rather than
	 * the fixed 30.
	 */
	private static void setFirmwareUpdate(boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {					
				_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.FIRMWARE_UPDATE), ASResultParser.intToHexByteArray(1,1));
				
				if(getcall){
					err = waitforWrite(tout_cb);
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
				}
			}				 
		}).start();
		return;
	}
	
	/* ADVERT */
	
	//Get the hour when advertising is turned on
	public static void getOnHour(){
		getOnHour(true);
	}
	
	private static void getOnHour(boolean getcall){
		readThread(ASGlobalDefs.ADV_ON_HOUR, getcall);	
		return;
	}
	
	//Get the hour when advertising is turned off
	public static void getOffHour(){
		getOffHour(true);
	}
	
	private static void getOffHour(boolean getcall){
		readThread(ASGlobalDefs.ADV_OFF_HOUR, getcall);
		return;
	}
	
	//Set ADVON HOUR
	private static void setOnHour(final int onhour, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err; 

			@Override
			public void run() {			
				_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.ADV_ON_HOUR), ASResultParser.intToHexByteArray(1,onhour));
				
				if(getcall){
					err = waitforWrite(30);
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
				}
			}				 
		}).start();
		return;
	}
	
	//Set ADVOFF HOUR
	private static void setOffHour(final int offhour, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {					
				_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.ADV_OFF_HOUR), ASResultParser.intToHexByteArray(1,offhour));
				
				if(getcall){
					err = waitforWrite(30);
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
				}
			}				 
		}).start();
		return;		
	}
	
	//Set actual hour
	private static void setActHour(final String acthour, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err;

			@Override
			public void run() {					
				_condev.writeCharacteristic(_condev.findCharacteristic(ASGlobalDefs.ACTUAL_HOUR), ASResultParser.hexStringToByteArray(acthour));
				
				if(getcall){
					err = waitforWrite(30);
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
				}
			}				 
		}).start();
		return;	
	}
	
	//Make advertising ON/OFF
	public static void setONOFFAdvertising(final int hourON, final int hourOFF){
		setONOFFAdvertising(hourON, hourOFF, true);
	}
	
	/**
	 * Validates the two hours, then writes the on hour, the off hour and the current time one
	 * after another, each waiting up to 10 s. It stops and reports at the first write that fails.
	 */
	private static void setONOFFAdvertising(final int hourON, final int hourOFF, boolean getcall){
		_condev.setWriteStatus(ASUtils.WRITE_WAIT);
		new Thread(new Runnable() {				 
			int err; 
			
			@Override
			public void run() {
				// Hours above 23 are rejected, but negative hours are not checked.
				if (hourON > 23 || hourOFF > 23){
					err = ASUtils.ONOFFADV_VAL_ERR;
					_condev.setWriteStatus(err);
					
					if(getcall){
						_globalcb.onWriteGlobalCharacteristic(err, null);
						return;
					}
				}
				
				// dif1 and dif2 are the two spans between the hours and always add up to 24, so
				// rejecting either above 17 means both must fall between 7 and 17 hours. Example:
				// on 22, off 2 gives 20 and 4 and is rejected; on 8, off 20 gives 12 and 12 and is
				// accepted.
				if (hourON > hourOFF){
					int dif1 = hourON - hourOFF;
					int dif2 = (24 - hourON + hourOFF);
					if (dif1 > 17 || dif2 > 17){
						err = ASUtils.ONOFFADV_VAL_ERR;
						_condev.setWriteStatus(err);
						
						if(getcall){
							_globalcb.onWriteGlobalCharacteristic(err, null);
							return;
						}
					}						
				}else{
					// Equal hours land in this branch with spans of 0 and 24, so they are always
					// rejected.
					int dif1 = hourOFF - hourON;
					int dif2 = (24 - hourOFF + hourON);
					if (dif1 > 17 || dif2 > 17){
						err = ASUtils.ONOFFADV_VAL_ERR;
						_condev.setWriteStatus(err);
						
						if(getcall){
							_globalcb.onWriteGlobalCharacteristic(err, null);
							return;
						}
					}						
				}				
				
				// Current time as minutes since midnight, in hex
				String acthour = Integer.toHexString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
						+ Calendar.getInstance().get(Calendar.MINUTE));
				
				// Minutes since midnight stay below 1440, which is at most three hex digits, so
				// padding always yields four. At 13:45 the value is 825, hex 339, sent as 0339.
				while(acthour.length()<4){
					acthour = "0" + acthour;
				}				
				
				// Each step starts its own write thread and this thread waits on it, so the three
				// writes reach the device in order.
				setOnHour(hourON, false);						
				err = waitforWrite(10);				
				if (err != ASUtils.WRITE_OK && getcall) {
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
					return;
				}
				
				setOffHour(hourOFF, false);							
				err = waitforWrite(10);				
				if (err != ASUtils.WRITE_OK && getcall) {
					_globalcb.onWriteGlobalCharacteristic(err,  _condev.Characteristic);
					return;
				}
								
				setActHour(acthour, false);
				err = waitforWrite(10);
				if (err != ASUtils.WRITE_OK && getcall) {
					_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);
					return;
				}
				
				// Reached only after all three writes, with err holding the result of the time
				// write.
				_globalcb.onWriteGlobalCharacteristic(err, _condev.Characteristic);	
			}				 
		}).start();
		return;
	}
}

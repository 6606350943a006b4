/*
 * UUID strings that ASGlobalService passes to findCharacteristic to find each global
 * characteristic. The fields are not final, so reassigning one changes which characteristic those
 * calls use.
 */
package com.obvetor.ibks_sdk.GlobalService;

public class ASGlobalDefs{
	public static String DEVICE_NAME = "0000ff01-0000-1000-8000-00805f9b34fb",
				GATT_VERSION = "0000ff02-0000-1000-8000-00805f9b34fb",
				CONN_PERIOD = "0000ff03-0000-1000-8000-00805f9b34fb",
				CONN_WINDOW = "0000ff04-0000-1000-8000-00805f9b34fb",
				FIRMWARE_UPDATE = "0000ff05-0000-1000-8000-00805f9b34fb",
				ACTUAL_HOUR = "0000ff06-0000-1000-8000-00805f9b34fb",
				ADV_ON_HOUR = "0000ff07-0000-1000-8000-00805f9b34fb",
				ADV_OFF_HOUR = "0000ff08-0000-1000-8000-00805f9b34fb";
}

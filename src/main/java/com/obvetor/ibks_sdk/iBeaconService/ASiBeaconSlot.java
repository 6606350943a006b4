/*
 * Holds one iBeacon slot's settings; getiBeaconSlots fills it from the device and setiBeaconSlots
 * writes it. When clearslot is true, the UUID, Major and Minor fields are empty on read and
 * ignored on write.
 */
package com.obvetor.ibks_sdk.iBeaconService;

public class ASiBeaconSlot {
	
	public boolean clearslot;
	public int adv_int;
	public int tx_power;
	public int adv_tx_power;
	public String UUID;
	public String Major;
	public String Minor;
	public boolean ExtraByte;
	
	public ASiBeaconSlot(boolean clearslot, int adv_int,
			int tx_power,int adv_tx_power, String UUID, String Major,
			String Minor, boolean ExtraByte) {
				
				this.clearslot=clearslot;
				this.adv_int=adv_int;
				this.tx_power=tx_power;
				this.adv_tx_power=adv_tx_power;
				this.UUID=UUID;
				this.Major=Major;
				this.Minor=Minor;
				this.ExtraByte=ExtraByte;				
			}
}

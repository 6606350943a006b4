/*
 * A mutable holder for one slot's frame type, advertising interval, two power values and data
 * string, with all fields public and filled by the constructor.
 */
package com.obvetor.ibks_sdk.EDSTService;

public class ASEDSTSlot {
	
	public int frame_type, adv_int, tx_power, adv_tx_power;
	public String data;
	
	public ASEDSTSlot(int frame_type, int adv_int, int tx_power, int adv_tx_power, String data){
		this.frame_type = frame_type;
		this.adv_int = adv_int;
		this.tx_power = tx_power;
		this.adv_tx_power = adv_tx_power;
		this.data = data;
	}
}

package com.obvetor.ibks_sdk.iBeaconService;

import com.obvetor.ibks_sdk.EDSTService.ASEDSTDefs;

/**
 * GATT characteristic UUIDs and limits for the iBeacon configuration.
 * The slot settings (active slot, interval and powers) are the Eddystone configuration service's
 * own characteristics, which ASiBeaconService also reads the broadcast capabilities from.
 * UUID_MAJOR_MINOR and EXTRA_BYTE are vendor characteristics whose UUIDs this tree does not
 * record; they are assumed to continue the vendor numbering of ASGlobalDefs (0000ffxx), and
 * MAX_iBEACON_SLOTS is assumed to be one slot. Check both against the beacon's service table.
 */
public class ASiBeaconDefs{

	public static final int MAX_iBEACON_SLOTS = 1;

	public static String ACTIVE_SLOT = ASEDSTDefs.ACTIVE_SLOT,
				ADVERTISING_INTERVAL = ASEDSTDefs.ADVERTISING_INTERVAL,
				RADIO_TX_POWER = ASEDSTDefs.RADIO_TX_POWER,
				ADV_TX_POWER = ASEDSTDefs.ADV_TX_POWER,
				UUID_MAJOR_MINOR = "0000ff09-0000-1000-8000-00805f9b34fb",
				EXTRA_BYTE = "0000ff0a-0000-1000-8000-00805f9b34fb";

	/**
	 * Marks that no advertised TX power was set.
	 */
	public static int NO_SET_ADV_TX_POWER = ASEDSTDefs.NO_SET_ADV_TX_POWER;

}

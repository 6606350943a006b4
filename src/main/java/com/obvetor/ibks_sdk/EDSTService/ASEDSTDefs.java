/*
 * Constants for the EDST service: integer frame-type codes, integer index values from 0 to 6,
 * UUID-formatted strings and a -127 value. Only the frame-type codes are final. The index, string
 * and -127 fields are plain public statics, so any code can reassign them at runtime.
 */
package com.obvetor.ibks_sdk.EDSTService;

public class ASEDSTDefs{

	/**
	 * FT_ERASE_SLOT stands apart from the other four codes, which step by 0x10 from zero.
	 */
	public static final int FT_EDDYSTONE_UID    = 0x0000,
							FT_EDDYSTONE_URL    = 0x0010,
							FT_EDDYSTONE_TLM    = 0x0020,
							FT_EDDYSTONE_EID    = 0x0030,
							FT_ERASE_SLOT       = 0x00FF;

	/**
	 * The indexes are listed out of numeric order, and none of them uses 5.
	 */
	public static int IND_BC_CAP_BITFIELD = 3,
					IND_BC_FRAME_TYPES = 4,
					IND_BC_RADIO_TX_POWER = 6,
					IND_BC_VERSION = 0,
					IND_BC_MAX_SLOTS = 1,
					IND_BC_MAX_EID_SLOTS = 2;

	public  static String BROADCAST_CAPABILITIES= "a3c87501-8ed3-4bdf-8a39-a01bebede295",
				ACTIVE_SLOT = "a3c87502-8ed3-4bdf-8a39-a01bebede295",
				ADVERTISING_INTERVAL= "a3c87503-8ed3-4bdf-8a39-a01bebede295",
				RADIO_TX_POWER = "a3c87504-8ed3-4bdf-8a39-a01bebede295",
				ADV_TX_POWER = "a3c87505-8ed3-4bdf-8a39-a01bebede295",
				LOCK_STATE = "a3c87506-8ed3-4bdf-8a39-a01bebede295",
				UNLOCK = "a3c87507-8ed3-4bdf-8a39-a01bebede295",
				PUBLIC_ECDH_KEY = "a3c87508-8ed3-4bdf-8a39-a01bebede295",
				EID_IDENTITY_KEY = "a3c87509-8ed3-4bdf-8a39-a01bebede295",
				RW_ADV_SLOT = "a3c8750a-8ed3-4bdf-8a39-a01bebede295",
				FACTORY_RESET = "a3c8750b-8ed3-4bdf-8a39-a01bebede295",
				REMAIN_CONNECTABLE = "a3c8750c-8ed3-4bdf-8a39-a01bebede295";

	public static int NO_SET_ADV_TX_POWER = -127;

}

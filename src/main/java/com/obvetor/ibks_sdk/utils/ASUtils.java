package com.obvetor.ibks_sdk.utils;

import android.util.Base64;

/**
 * Status codes shared by the SDK's services and scanner, and encoding helpers.
 * WRITE_WAIT and READ_WAIT mean an operation is still pending.
 */
public class ASUtils {

	public static final int TASK_OK = 0,
							TASK_ERROR = 1;

	public static final int READ_OK = 10,
							READ_WAIT = 11,
							READ_TIMEOUT = 12,
							READ_ERROR = 13;

	public static final int WRITE_OK = 20,
							WRITE_WAIT = 21,
							WRITE_TIMEOUT = 22,
							WRITE_ERROR = 23;

	/**
	 * Values rejected before anything is written.
	 */
	public static final int SLOT_ID_NOT_VALID = 30,
							ADVINT_VAL_ERR = 31,
							TX_POWER_NOT_SUPP = 32,
							LOCKSTATE_LOCKBYTE_ERR = 33,
							LOCKSTATE_LENGTH_ERR = 34,
							UNLOCK_LENGTH_ERR = 35,
							RWADVSLOT_DATA_ERR = 36,
							FRAMETYPE_NOT_VALID = 37,
							DEV_NAME_LENGTH_ERR = 38,
							CONN_PER_WIN_VAL_ERR = 39,
							ONOFFADV_VAL_ERR = 40,
							UUIDMAJORMINOR_LENGTH_ERR = 41;

	/**
	 * Outcome of an Eddystone-EID registration.
	 */
	public static final int WRITE_OK_EID = 50,
							WRITE_ERR_EID = 51,
							CREDENTIALS_ERROR_EID = 52;

	/**
	 * Standard base64 without line breaks.
	 */
	public static String base64Encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Two upper-case hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
	 */
	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}

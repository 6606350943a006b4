package com.obvetor.ibks_sdk.scanner;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Byte, hex and URL conversions of the SDK, and the parser of BLE advertisements.
 *
 * An advertisement is a list of AD structures: a length byte (counting the type and data), an AD
 * type byte and the data. The parser reads:
 * <ul>
 * <li>iBeacon: manufacturer specific data (type 0xFF) of Apple (company 0x004C, little endian)
 * with beacon type 0x02 0x15, then the 16-byte proximity UUID, the 2-byte major, the 2-byte minor
 * (both big endian) and the measured power;</li>
 * <li>Eddystone: service data (type 0x16) of the 16-bit service 0xFEAA, whose first byte is the
 * frame type: 0x00 UID, 0x10 URL, 0x20 TLM, 0x30 EID;</li>
 * <li>a beacon in connectable (configuration) mode: the 128-bit Eddystone configuration service
 * UUID in a service UUID list (types 0x06, 0x07).</li>
 * </ul>
 */
public class ASResultParser {

	/**
	 * Advertising types returned by getAdvertisingType.
	 */
	public static final int ADV_UNKNOWN = 100,
							ADV_IBEACON = 101,
							ADV_EDDYSTONE_UID = 102,
							ADV_EDDYSTONE_URL = 103,
							ADV_EDDYSTONE_TLM = 104,
							ADV_EDDYSTONE_EID = 105,
							ADV_CONNECTABLE = 106;

	private static final int AD_SERVICE_UUIDS_128_INCOMPLETE = 0x06,
							AD_SERVICE_UUIDS_128_COMPLETE = 0x07,
							AD_SERVICE_DATA_16 = 0x16,
							AD_MANUFACTURER_DATA = 0xFF;

	private static final int APPLE_COMPANY_ID = 0x004C;

	private static final int EDDYSTONE_SERVICE = 0xFEAA;

	private static final int FT_UID = 0x00, FT_URL = 0x10, FT_TLM = 0x20, FT_EID = 0x30;

	/**
	 * a3c87500-8ed3-4bdf-8a39-a01bebede295 (the characteristics in ASEDSTDefs are a3c875xx), as
	 * the bytes of an AD UUID list: least significant byte first.
	 */
	private static final byte[] CONFIG_SERVICE_UUID_LE = reverse(hexStringToByteArray("a3c875008ed34bdf8a39a01bebede295"));

	private static final String[] URL_SCHEMES = { "http://www.", "https://www.", "http://", "https://" };

	private static final String[] URL_EXPANSIONS = { ".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
			".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov" };

	/**
	 * Eddystone-URL carries at most 17 bytes after the scheme byte.
	 */
	private static final int MAX_URL_BYTES = 17;

	// BYTES AND HEX //

	/**
	 * The low byteCount bytes of value, most significant first: (2, 1000) gives {0x03, 0xE8} and
	 * (1, -4) gives {0xFC}.
	 */
	public static byte[] intToHexByteArray(int byteCount, int value) {
		byte[] res = new byte[byteCount];
		for (int i = byteCount - 1; i >= 0; i--) {
			res[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return res;
	}

	/**
	 * "0AFF" gives {0x0A, 0xFF}; upper and lower case are both read. A string of odd length or
	 * with other characters throws IllegalArgumentException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd hex length: " + s);
		}
		byte[] res = new byte[s.length() / 2];
		for (int i = 0; i < res.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not hex: " + s);
			}
			res[i] = (byte) ((hi << 4) | lo);
		}
		return res;
	}

	/**
	 * Two upper-case hex digits per byte, so the result is twice as long as the array.
	 */
	public static String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static byte[] ConcatByteArrays(byte[] a, byte[] b) {
		byte[] res = new byte[a.length + b.length];
		System.arraycopy(a, 0, res, 0, a.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	// EDDYSTONE URL //

	/**
	 * Encodes a URL the Eddystone-URL way, as hex: the scheme byte, then the rest with the
	 * expansion codes. "https://www.google.com/" gives "0167676F6F676C6500". Returns "" when the
	 * URL has no known scheme or is longer than 17 bytes once encoded.
	 */
	public static String ParseUrlToSend(String url) {
		int scheme = -1;
		// The longer prefixes come first, so "http://www." is not taken as "http://".
		for (int i = 0; i < URL_SCHEMES.length; i++) {
			if (url.startsWith(URL_SCHEMES[i])) {
				scheme = i;
				break;
			}
		}
		if (scheme < 0) {
			return "";
		}
		StringBuilder hex = new StringBuilder(String.format("%02X", scheme));
		String rest = url.substring(URL_SCHEMES[scheme].length());
		int count = 0;
		int pos = 0;
		while (pos < rest.length()) {
			int expansion = -1;
			for (int i = 0; i < URL_EXPANSIONS.length; i++) {
				if (rest.startsWith(URL_EXPANSIONS[i], pos)) {
					expansion = i;
					break;
				}
			}
			int c;
			if (expansion >= 0) {
				c = expansion;
				pos += URL_EXPANSIONS[expansion].length();
			} else {
				c = rest.charAt(pos);
				// Only printable ASCII can be sent; the codes below 0x21 are the expansions.
				if (c <= 0x20 || c >= 0x7F) {
					return "";
				}
				pos++;
			}
			hex.append(String.format("%02X", c));
			count++;
		}
		if (count > MAX_URL_BYTES) {
			return "";
		}
		return hex.toString();
	}

	/**
	 * Decodes the hex of an Eddystone-URL (scheme byte and encoded rest) back into the URL; the
	 * reverse of ParseUrlToSend. An unknown scheme byte gives "".
	 */
	public static String ParseUrlRx(String hex) {
		byte[] bytes = hexStringToByteArray(hex);
		if (bytes.length == 0) {
			return "";
		}
		return decodeUrl(bytes, 0, bytes.length);
	}

	private static String decodeUrl(byte[] bytes, int start, int end) {
		int scheme = bytes[start] & 0xFF;
		if (scheme >= URL_SCHEMES.length) {
			return "";
		}
		StringBuilder url = new StringBuilder(URL_SCHEMES[scheme]);
		for (int i = start + 1; i < end; i++) {
			int c = bytes[i] & 0xFF;
			if (c < URL_EXPANSIONS.length) {
				url.append(URL_EXPANSIONS[c]);
			} else {
				url.append((char) c);
			}
		}
		return url.toString();
	}

	// ADVERTISEMENTS //

	/**
	 * One of the ADV_* types; ADV_UNKNOWN for anything else, including a result without a scan
	 * record.
	 */
	public static int getAdvertisingType(ScanResult result) {
		byte[] adv = getBytes(result);
		if (adv == null) {
			return ADV_UNKNOWN;
		}
		if (findIBeacon(adv) >= 0) {
			return ADV_IBEACON;
		}
		int eddystone = findEddystone(adv);
		if (eddystone >= 0) {
			switch (adv[eddystone] & 0xFF) {
				case FT_UID:
					return ADV_EDDYSTONE_UID;
				case FT_URL:
					return ADV_EDDYSTONE_URL;
				case FT_TLM:
					return ADV_EDDYSTONE_TLM;
				case FT_EID:
					return ADV_EDDYSTONE_EID;
				default:
					return ADV_UNKNOWN;
			}
		}
		if (hasConfigService(adv)) {
			return ADV_CONNECTABLE;
		}
		return ADV_UNKNOWN;
	}

	/**
	 * The fields of the advertisement, as strings:
	 * iBeacon: "UUID" (32 upper-case hex digits), "Major" and "Minor" (decimal), "TxPower" (dBm at
	 * 1 m);
	 * Eddystone-UID: "TxPower" (dBm at 0 m), "Namespace" (20 hex digits), "Instance" (12 hex digits);
	 * Eddystone-URL: "TxPower", "Url";
	 * Eddystone-TLM: "Version", "Battery" (mV), "Temperature" (degrees C), "AdvCount", "SecCount"
	 * (tenths of a second since power on);
	 * Eddystone-EID: "TxPower", "EID" (16 hex digits).
	 * Any other advertisement, or one too short for its type, gives an empty object, never null.
	 */
	public static JSONObject getDataFromAdvertising(ScanResult result) {
		JSONObject data = new JSONObject();
		byte[] adv = getBytes(result);
		if (adv == null) {
			return data;
		}
		try {
			int ibeacon = findIBeacon(adv);
			if (ibeacon >= 0) {
				data.put("UUID", byteArrayToHex(copy(adv, ibeacon, 16)));
				data.put("Major", String.valueOf(readUnsigned16(adv, ibeacon + 16)));
				data.put("Minor", String.valueOf(readUnsigned16(adv, ibeacon + 18)));
				data.put("TxPower", String.valueOf(adv[ibeacon + 20]));
				return data;
			}
			int frame = findEddystone(adv);
			if (frame >= 0) {
				int end = frameEnd(adv, frame);
				int length = end - frame;
				switch (adv[frame] & 0xFF) {
					case FT_UID:
						if (length >= 18) {
							data.put("TxPower", String.valueOf(adv[frame + 1]));
							data.put("Namespace", byteArrayToHex(copy(adv, frame + 2, 10)));
							data.put("Instance", byteArrayToHex(copy(adv, frame + 12, 6)));
						}
						break;
					case FT_URL:
						if (length >= 3) {
							data.put("TxPower", String.valueOf(adv[frame + 1]));
							data.put("Url", decodeUrl(adv, frame + 2, end));
						}
						break;
					case FT_TLM:
						if (length >= 14) {
							data.put("Version", String.valueOf(adv[frame + 1] & 0xFF));
							data.put("Battery", String.valueOf(readUnsigned16(adv, frame + 2)));
							// 8.8 fixed point, signed
							data.put("Temperature", String.valueOf(((adv[frame + 4] << 8) | (adv[frame + 5] & 0xFF)) / 256.0));
							data.put("AdvCount", String.valueOf(readUnsigned32(adv, frame + 6)));
							data.put("SecCount", String.valueOf(readUnsigned32(adv, frame + 10)));
						}
						break;
					case FT_EID:
						if (length >= 10) {
							data.put("TxPower", String.valueOf(adv[frame + 1]));
							data.put("EID", byteArrayToHex(copy(adv, frame + 2, 8)));
						}
						break;
					default:
						break;
				}
			}
		} catch (JSONException e) {
			// put only fails for non-finite numbers, and every value here is a string.
		}
		return data;
	}

	private static byte[] getBytes(ScanResult result) {
		if (result == null) {
			return null;
		}
		ScanRecord record = result.getScanRecord();
		return record == null ? null : record.getBytes();
	}

	/**
	 * Index of the proximity UUID of an iBeacon advertisement, or -1.
	 */
	private static int findIBeacon(byte[] adv) {
		for (int pos = 0; pos + 1 < adv.length; pos = next(adv, pos)) {
			int len = adv[pos] & 0xFF;
			if (len == 0) {
				break;
			}
			// type, company id (2), beacon type 0x02 0x15, UUID (16), major, minor, power
			if ((adv[pos + 1] & 0xFF) == AD_MANUFACTURER_DATA && len >= 26 && pos + len < adv.length
					&& readLittle16(adv, pos + 2) == APPLE_COMPANY_ID
					&& adv[pos + 4] == 0x02 && adv[pos + 5] == 0x15) {
				return pos + 6;
			}
		}
		return -1;
	}

	/**
	 * Index of the frame type byte of Eddystone service data, or -1.
	 */
	private static int findEddystone(byte[] adv) {
		for (int pos = 0; pos + 1 < adv.length; pos = next(adv, pos)) {
			int len = adv[pos] & 0xFF;
			if (len == 0) {
				break;
			}
			if ((adv[pos + 1] & 0xFF) == AD_SERVICE_DATA_16 && len >= 4 && pos + len < adv.length
					&& readLittle16(adv, pos + 2) == EDDYSTONE_SERVICE) {
				return pos + 4;
			}
		}
		return -1;
	}

	/**
	 * End (exclusive) of the AD structure holding the given index.
	 */
	private static int frameEnd(byte[] adv, int index) {
		for (int pos = 0; pos < adv.length; pos = next(adv, pos)) {
			int end = pos + 1 + (adv[pos] & 0xFF);
			if (index < end) {
				return Math.min(end, adv.length);
			}
		}
		return adv.length;
	}

	private static boolean hasConfigService(byte[] adv) {
		for (int pos = 0; pos + 1 < adv.length; pos = next(adv, pos)) {
			int len = adv[pos] & 0xFF;
			if (len == 0) {
				break;
			}
			int type = adv[pos + 1] & 0xFF;
			if ((type == AD_SERVICE_UUIDS_128_INCOMPLETE || type == AD_SERVICE_UUIDS_128_COMPLETE)
					&& pos + len < adv.length) {
				for (int u = pos + 2; u + 16 <= pos + 1 + len; u += 16) {
					if (java.util.Arrays.equals(copy(adv, u, 16), CONFIG_SERVICE_UUID_LE)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Start of the next AD structure.
	 */
	private static int next(byte[] adv, int pos) {
		return pos + 1 + (adv[pos] & 0xFF);
	}

	private static byte[] copy(byte[] src, int from, int length) {
		byte[] res = new byte[length];
		System.arraycopy(src, from, res, 0, length);
		return res;
	}

	private static byte[] reverse(byte[] bytes) {
		byte[] res = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			res[i] = bytes[bytes.length - 1 - i];
		}
		return res;
	}

	private static int readLittle16(byte[] b, int i) {
		return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
	}

	private static int readUnsigned16(byte[] b, int i) {
		return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
	}

	private static long readUnsigned32(byte[] b, int i) {
		return ((long) readUnsigned16(b, i) << 16) | readUnsigned16(b, i + 2);
	}
}

/*
 * Formats a color int as an uppercase #RRGGBB string.
 */
package eu.rallanor.utils;

public final class ColorUtils {
	private ColorUtils() {}

	public static String getHexString(int color) {
		// The mask drops alpha: 0x80FF8800 becomes 0xFF8800 and prints "#FF8800".
		return String.format("#%06X", 0xFFFFFF & color);
	}
}

/*
 * Loads an SVG from a raw resource as text and swaps its fill colors according to a map of source
 * colors to replacement colors.
 */
package eu.rallanor.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

public final class SVGUtils {

	private SVGUtils() {
	}

	/**
	 * Each key's hex string, lowercased, is matched only inside fill="..." attributes. The final
	 * replace turns every quoted @ followed by six lowercase hex digits back into #, which
	 * restores the marked colors.
	 */
	public static String remapColors(Context context, int resId,
			Map<Integer, Integer> colorRemap) throws IOException {
		String svg = openResource(resId, context);
		for (Map.Entry<Integer, Integer> entry : colorRemap.entrySet()) {
			String fromColor = ColorUtils.getHexString(entry.getKey())
					.toLowerCase(Locale.getDefault());
			// temporary "@" marker keeps already remapped colors from being matched again
			String toColor = ColorUtils.getHexString(entry.getValue())
					.toLowerCase(Locale.getDefault()).replace("#", "@");
			svg = svg.replaceAll("fill=\"" + fromColor + "\"",
					"fill=\"" + toColor + "\"");
		}
		svg = svg.replaceAll("\"@([0-9a-f]{6})\"", "\"#$1\"");
		return svg;
	}

	public static String openResource(Integer resource, Context context)
			throws IOException {
		StringBuilder buf = new StringBuilder();
		InputStream istream = context.getResources().openRawResource(resource);
		if (istream != null) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(istream));
			String str;
			// Lines are appended without their line breaks, so the returned text holds the whole
			// resource on one line.
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
			in.close();
			istream.close();
		}
		return buf.toString();
	}

}

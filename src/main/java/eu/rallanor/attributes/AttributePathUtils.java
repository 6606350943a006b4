/*
 * Splits slash-separated paths laid out as table/columnGroup/column and returns one segment by its
 * position.
 */
package eu.rallanor.attributes;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

public class AttributePathUtils {

	private static String getPathPart(String path, int part) {
		if (!Strings.isNullOrEmpty(path)) {
			// The default argument yields "" when the path has too few segments, so "a/b" gives ""
			// for the column and "a" for the table.
			path = Iterables.get(Splitter.on("/").split(path), part, "");
		} else {
			path = "";
		}

		return path;
	}

	public static String getTable(String path) {
		return getPathPart(path, 0);
	}

	public static String getColumnGroup(String path) {
		return getPathPart(path, 1);
	}

	public static String getColumn(String path) {
		return getPathPart(path, 2);
	}

}

/*
 * Shows a disabled menu item's icon faded to alpha 64 of 255, and an enabled one fully opaque.
 */
package eu.rallanor.utils;

import android.view.MenuItem;

public final class MenuUtils {

	private MenuUtils() {
	}

	public static void updateMenuItemIcon(MenuItem item) {
		item.getIcon().setAlpha(item.isEnabled() ? 255 : 64);
	}
}

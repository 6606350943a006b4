/*
 * Plain holder for one drawer list entry's title, icon and header flag; the two-argument
 * constructor always makes a non-header entry.
 */
package eu.rallanor.data;

import android.graphics.drawable.Drawable;

public class DrawerListItemModel {
	public String title;
	public Drawable icon;
	public boolean header;

	public DrawerListItemModel(String title, Drawable icon, boolean header) {
		super();
		this.title = title;
		this.icon = icon;
		this.header = header;
	}
	
	public DrawerListItemModel(String title, Drawable icon) {
		this(title, icon, false);
	}
}

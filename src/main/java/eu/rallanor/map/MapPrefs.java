/*
 * Declares five activity-scoped preferences with defaults: scroll X and Y (0), zoom (12), a tile
 * source name and a boolean trace flag (true). MapPrefs_ reads and edits them under the same key
 * names.
 */
package eu.rallanor.map;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.ACTIVITY)
public interface MapPrefs {
	
	@DefaultInt(0)
	int scrollX();
	
	@DefaultInt(0)
	int scrollY();
	
	@DefaultInt(12)
	int zoom();
	
	@DefaultString("Open Street Map")
	String tileSource();
	
	@DefaultBoolean(true)
	boolean trace();
}

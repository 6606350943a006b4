/*
 * Declares one per-activity string preference, layout, which defaults to "grid".
 */
package eu.rallanor.filebrowser;

import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.ACTIVITY)
public interface FileBrowserPrefs {
	
	@DefaultString("grid")
	String layout();
}

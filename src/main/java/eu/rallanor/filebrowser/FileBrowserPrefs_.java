/*
 * Stores the layout preference in a private SharedPreferences file named from the activity's class
 * name and the preference interface name. layout() reads the value with "grid" as its default, and
 * edit() returns an editor whose layout() field writes the same key.
 */
package eu.rallanor.filebrowser;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class FileBrowserPrefs_
    extends SharedPreferencesHelper
{

    public FileBrowserPrefs_(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. The file name is the shortened class name, an
        // underscore, and "FileBrowserPrefs".
        super(context.getSharedPreferences((getLocalClassName(context)+"_"+FileBrowserPrefs.class.getSimpleName()), 0));
    }

    public FileBrowserPrefsEditor_ edit() {
        return new FileBrowserPrefsEditor_(getSharedPreferences());
    }

    /**
     * Drops the app package and the following dot from the context's class name. With package a.b,
     * class a.b.ui.Main gives ui.Main. A class named a.bc.Main, or exactly a.b, keeps its full
     * name.
     */
    private static String getLocalClassName(Context context) {
        final String packageName = context.getPackageName();
        final String className = context.getClass().getName();
        final int packageNameLength = packageName.length();
        if ((!className.startsWith(packageName))||(className.length() <= packageNameLength)||(className.charAt(packageNameLength) != '.')) {
            return className;
        }
        return className.substring((packageNameLength + 1));
    }

    public StringPrefField layout() {
        // Reads key "layout", falling back to "grid" as the interface declares.
        return stringField("layout", "grid");
    }

    public final static class FileBrowserPrefsEditor_
        extends EditorHelper<FileBrowserPrefsEditor_>
    {

        FileBrowserPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<FileBrowserPrefsEditor_> layout() {
            return stringField("layout");
        }

    }

}

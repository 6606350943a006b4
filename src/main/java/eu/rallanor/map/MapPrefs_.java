/*
 * Reads and writes the MapPrefs values in a private SharedPreferences file named after the
 * Context's class, so each context class keeps its own scroll, zoom, tile source and trace
 * settings. Reads go through the field methods, each bound to a key and the default declared in
 * MapPrefs. Writes go through edit(), whose editor names the same keys. The key strings in the two
 * halves must stay identical, or writes land where reads never look.
 */
package eu.rallanor.map;

public final class MapPrefs_
    extends org.androidannotations.api.sharedpreferences.SharedPreferencesHelper
{


    public MapPrefs_(android.content.Context context) {
        // For context class eu.rallanor.map.MapActivity in package eu.rallanor, the file is
        // "map.MapActivity_MapPrefs", so two different activity classes get separate files.
        super(context.getSharedPreferences(getLocalClassName(context)+"_MapPrefs", android.content.Context.MODE_PRIVATE));
    }

    public MapPrefsEditor_ edit() {
        return new MapPrefsEditor_(getSharedPreferences());
    }

    private static String getLocalClassName(android.content.Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        // strip the package prefix only when the class lives inside the app package
        if (className.startsWith(packageName) && className.length() > packageLen && className.charAt(packageLen) == '.') {
            // For package "eu.rallanor" and class "eu.rallanor.map.MapActivity" this returns
            // "map.MapActivity".
            return className.substring((packageLen + 1));
        }
        // Reached for classes outside the app package and for look-alikes: with package
        // "eu.rallanor", class "eu.rallanorx.Foo" passes startsWith but has 'x' at the boundary,
        // so the full name is kept.
        return className;
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField scrollX() {
        return intField("scrollX", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField scrollY() {
        return intField("scrollY", 0);
    }

    public org.androidannotations.api.sharedpreferences.IntPrefField zoom() {
        return intField("zoom", (12));
    }

    public org.androidannotations.api.sharedpreferences.StringPrefField tileSource() {
        return stringField("tileSource", "Open Street Map");
    }

    public org.androidannotations.api.sharedpreferences.BooleanPrefField trace() {
        return booleanField("trace", true);
    }

    public static final class MapPrefsEditor_
        extends org.androidannotations.api.sharedpreferences.EditorHelper<MapPrefsEditor_>
    {


        /**
         * Only edit() creates editors, and each wraps the same SharedPreferences as the reading
         * helper. Its field methods return fields typed to this editor so calls can be chained.
         */
        MapPrefsEditor_(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<MapPrefsEditor_> scrollX() {
            return intField("scrollX");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<MapPrefsEditor_> scrollY() {
            return intField("scrollY");
        }

        public org.androidannotations.api.sharedpreferences.IntPrefEditorField<MapPrefsEditor_> zoom() {
            return intField("zoom");
        }

        public org.androidannotations.api.sharedpreferences.StringPrefEditorField<MapPrefsEditor_> tileSource() {
            return stringField("tileSource");
        }

        public org.androidannotations.api.sharedpreferences.BooleanPrefEditorField<MapPrefsEditor_> trace() {
            return booleanField("trace");
        }

    }

}

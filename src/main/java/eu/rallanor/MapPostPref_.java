/*
 * Exposes the app's settings as typed fields over the context's default SharedPreferences. Each
 * reader method on the outer class ties one key to a default, which is returned while that key is
 * absent. edit() returns an editor whose methods write to the same keys. Readers and editors share
 * nothing but that store, so a write becomes visible to readers only once the editor's changes are
 * applied. Several numeric settings, such as the port, distances and times, are stored as strings,
 * so callers parse them and must handle a failed parse.
 */
package eu.rallanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class MapPostPref_
    extends SharedPreferencesHelper
{


    /**
     * Uses the context's default preferences file rather than a named one, so these keys share a
     * store with any other code that reads the default preferences.
     */
    public MapPostPref_(Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Each call creates a fresh editor over the same store. Nothing is written until the editor's
     * changes are applied, so one editor can batch several fields into a single write.
     */
    public MapPostPrefEditor_ edit() {
        return new MapPostPrefEditor_(getSharedPreferences());
    }

    public BooleanPrefField hideNoGps() {
        // Defaults to false, so the option stays off until a value is stored for it.
        return booleanField("hideNoGps", false);
    }

    public BooleanPrefField hideNoInternet() {
        return booleanField("hideNoInternet", false);
    }

    /**
     * The empty string is returned while no value has been stored, and readers cannot tell that
     * apart from an empty value written on purpose.
     */
    public StringPrefField lastUser() {
        return stringField("lastUser", "");
    }

    /**
     * Unlike the hide flags above, these display and map options default to true, so they are on
     * until something stores false.
     */
    public BooleanPrefField use_follow_timeout() {
        return booleanField("use_follow_timeout", true);
    }

    public BooleanPrefField show_distance_to_target() {
        return booleanField("show_distance_to_target", true);
    }

    public BooleanPrefField show_rfid_no_weight() {
        return booleanField("show_rfid_no_weight", true);
    }

    public BooleanPrefField use_zoom() {
        return booleanField("use_zoom", true);
    }

    public BooleanPrefField use_rotation() {
        return booleanField("use_rotation", true);
    }

    /**
     * The default is used as the literal string shown; nothing here resolves it against any
     * storage root.
     */
    public StringPrefField download_path() {
        return stringField("download_path", "/Mappost");
    }

    public StringPrefField profile_name() {
        return stringField("profile_name", "");
    }

    public StringPrefField profile_moto() {
        return stringField("profile_moto", "");
    }

    public StringPrefField profile_picture() {
        return stringField("profile_picture", "");
    }

    public StringPrefField prefs_version() {
        return stringField("prefs_version", "");
    }

    /**
     * The default is a host name, not a numeric address, so code reading this key must accept any
     * host string whatever the key is called.
     */
    public StringPrefField IP_address() {
        return stringField("IP_address", "gps.fieldtrack.example");
    }

    /**
     * Kept as a string. A caller that needs the number parses it, so the default "60060" becomes
     * the int 60060, while a non-numeric stored value makes the parse fail.
     */
    public StringPrefField Port() {
        return stringField("Port", "60060");
    }

    public StringPrefField language() {
        return stringField("language", "en");
    }

    public StringPrefField nick() {
        return stringField("nick", "");
    }

    public BooleanPrefField has_gcmid() {
        return booleanField("has_gcmid", false);
    }

    /**
     * This is the only int-typed key, and its editor counterpart also writes an int. The types
     * must stay in step, because reading a key through a getter of a different type from the one
     * it was stored with throws ClassCastException in SharedPreferences.
     */
    public IntPrefField mapState() {
        return intField("mapState", 0);
    }

    /**
     * This and the next three tracking parameters are numeric strings with defaults of 20, 30, 300
     * and 60. No units are fixed here.
     */
    public StringPrefField min_distance() {
        return stringField("min_distance", "20");
    }

    public StringPrefField min_get_time() {
        return stringField("min_get_time", "30");
    }

    public StringPrefField min_send_time() {
        return stringField("min_send_time", "300");
    }

    public StringPrefField accuracy() {
        return stringField("accuracy", "60");
    }

    /**
     * The profile is also held as a string, with "2" as its default.
     */
    public StringPrefField tracking_profile() {
        return stringField("tracking_profile", "2");
    }

    /**
     * The last_* keys default to the empty string rather than a number, so any parse must treat
     * empty as "never stored" before converting.
     */
    public StringPrefField last_min_distance() {
        return stringField("last_min_distance", "");
    }

    public StringPrefField last_min_get_time() {
        return stringField("last_min_get_time", "");
    }

    public StringPrefField last_min_send_time() {
        return stringField("last_min_send_time", "");
    }

    public StringPrefField last_accuracy() {
        return stringField("last_accuracy", "");
    }

    /**
     * The default is "100", stored as a string like the other profile values.
     */
    public StringPrefField priority_profile() {
        return stringField("priority_profile", "100");
    }

    public StringPrefField sessionId() {
        return stringField("sessionId", "");
    }

    public StringPrefField syncAction() {
        return stringField("syncAction", "");
    }

    public BooleanPrefField sync_calendar() {
        return booleanField("sync_calendar", false);
    }

    public StringPrefField system_locale() {
        return stringField("system_locale", "en");
    }

    /**
     * This and the other first_* flags all default to false until something stores true.
     */
    public BooleanPrefField first_login_screen() {
        return booleanField("first_login_screen", false);
    }

    public BooleanPrefField first_map_screen() {
        return booleanField("first_map_screen", false);
    }

    /**
     * The "0.0.0" default gives readers a version-shaped string even before any run has stored
     * one.
     */
    public StringPrefField last_run_app_version() {
        return stringField("last_run_app_version", "0.0.0");
    }

    public BooleanPrefField first_invite_screen() {
        return booleanField("first_invite_screen", false);
    }

    public BooleanPrefField first_group_screen() {
        return booleanField("first_group_screen", false);
    }

    public BooleanPrefField first_start_tracking() {
        return booleanField("first_start_tracking", false);
    }

    public BooleanPrefField first_task_screen() {
        return booleanField("first_task_screen", false);
    }

    public BooleanPrefField first_linked_users() {
        return booleanField("first_linked_users", false);
    }

    /**
     * Each method of this editor returns a field for one key. That field's put writes the value
     * and returns this editor, so calls chain, as in edit().nick().put(value).apply().
     */
    public static final class MapPostPrefEditor_
        extends EditorHelper<MapPostPrefEditor_>
    {


        /**
         * Package-private, so code outside this package gets an editor only through edit(), which
         * ties it to the same store as the readers.
         */
        MapPostPrefEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Editor fields carry no default because they only write. Their key strings must match the
         * reader keys exactly, or a write lands under a different key and the reader keeps
         * returning its default.
         */
        public BooleanPrefEditorField<MapPostPrefEditor_> hideNoGps() {
            return booleanField("hideNoGps");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> hideNoInternet() {
            return booleanField("hideNoInternet");
        }

        public StringPrefEditorField<MapPostPrefEditor_> lastUser() {
            return stringField("lastUser");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> use_follow_timeout() {
            return booleanField("use_follow_timeout");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> show_distance_to_target() {
            return booleanField("show_distance_to_target");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> show_rfid_no_weight() {
            return booleanField("show_rfid_no_weight");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> use_zoom() {
            return booleanField("use_zoom");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> use_rotation() {
            return booleanField("use_rotation");
        }

        public StringPrefEditorField<MapPostPrefEditor_> download_path() {
            return stringField("download_path");
        }

        public StringPrefEditorField<MapPostPrefEditor_> profile_name() {
            return stringField("profile_name");
        }

        public StringPrefEditorField<MapPostPrefEditor_> profile_moto() {
            return stringField("profile_moto");
        }

        public StringPrefEditorField<MapPostPrefEditor_> profile_picture() {
            return stringField("profile_picture");
        }

        public StringPrefEditorField<MapPostPrefEditor_> prefs_version() {
            return stringField("prefs_version");
        }

        public StringPrefEditorField<MapPostPrefEditor_> IP_address() {
            return stringField("IP_address");
        }

        public StringPrefEditorField<MapPostPrefEditor_> Port() {
            return stringField("Port");
        }

        public StringPrefEditorField<MapPostPrefEditor_> language() {
            return stringField("language");
        }

        public StringPrefEditorField<MapPostPrefEditor_> nick() {
            return stringField("nick");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> has_gcmid() {
            return booleanField("has_gcmid");
        }

        /**
         * Writes an int so that the mapState reader, which reads an int, finds a matching type.
         */
        public IntPrefEditorField<MapPostPrefEditor_> mapState() {
            return intField("mapState");
        }

        public StringPrefEditorField<MapPostPrefEditor_> min_distance() {
            return stringField("min_distance");
        }

        public StringPrefEditorField<MapPostPrefEditor_> min_get_time() {
            return stringField("min_get_time");
        }

        public StringPrefEditorField<MapPostPrefEditor_> min_send_time() {
            return stringField("min_send_time");
        }

        public StringPrefEditorField<MapPostPrefEditor_> accuracy() {
            return stringField("accuracy");
        }

        public StringPrefEditorField<MapPostPrefEditor_> tracking_profile() {
            return stringField("tracking_profile");
        }

        public StringPrefEditorField<MapPostPrefEditor_> last_min_distance() {
            return stringField("last_min_distance");
        }

        public StringPrefEditorField<MapPostPrefEditor_> last_min_get_time() {
            return stringField("last_min_get_time");
        }

        public StringPrefEditorField<MapPostPrefEditor_> last_min_send_time() {
            return stringField("last_min_send_time");
        }

        public StringPrefEditorField<MapPostPrefEditor_> last_accuracy() {
            return stringField("last_accuracy");
        }

        public StringPrefEditorField<MapPostPrefEditor_> priority_profile() {
            return stringField("priority_profile");
        }

        public StringPrefEditorField<MapPostPrefEditor_> sessionId() {
            return stringField("sessionId");
        }

        public StringPrefEditorField<MapPostPrefEditor_> syncAction() {
            return stringField("syncAction");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> sync_calendar() {
            return booleanField("sync_calendar");
        }

        public StringPrefEditorField<MapPostPrefEditor_> system_locale() {
            return stringField("system_locale");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_login_screen() {
            return booleanField("first_login_screen");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_map_screen() {
            return booleanField("first_map_screen");
        }

        public StringPrefEditorField<MapPostPrefEditor_> last_run_app_version() {
            return stringField("last_run_app_version");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_invite_screen() {
            return booleanField("first_invite_screen");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_group_screen() {
            return booleanField("first_group_screen");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_start_tracking() {
            return booleanField("first_start_tracking");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_task_screen() {
            return booleanField("first_task_screen");
        }

        public BooleanPrefEditorField<MapPostPrefEditor_> first_linked_users() {
            return booleanField("first_linked_users");
        }

    }

}

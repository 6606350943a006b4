/*
 * Declares the app's preference keys. AndroidAnnotations generates MapPostPref_ from it, with one
 * accessor per method backed by the application's default shared preferences, and the annotated
 * value is returned while a key is unset.
 */
package eu.rallanor;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.APPLICATION_DEFAULT)
public interface MapPostPref {

    // **********************************************************************
    // application
    @DefaultString("")
    String profile_picture();

    /**
     * Numeric settings such as accuracy, the timings, min_distance and Port are stored as strings,
     * so readers must parse them; accuracy falls back to 60.
     */
    @DefaultString("60")
    String accuracy();

    @DefaultString("30")
    String min_get_time();

    @DefaultString("20")
    String min_distance();

    @DefaultString("300")
    String min_send_time();

    @DefaultString("100")
    String priority_profile();

    @DefaultString("")
    String profile_moto();

    @DefaultString("")
    String profile_name();


    @DefaultString("60060")
     String Port();

    @DefaultString("gps.fieldtrack.example")
     String IP_address();

    // *************
    // Global information's

    @DefaultBoolean(true)
    boolean show_rfid_no_weight();

    @DefaultBoolean(true)
    boolean use_follow_timeout();

    @DefaultBoolean(true)
    boolean show_distance_to_target();

    @DefaultBoolean(true)
    boolean use_rotation();

    @DefaultBoolean(true)
    boolean use_zoom();

    @DefaultString("0.0.0")
    String last_run_app_version();

    /**
     * Read by MapPostApplication.setLocale to build the app locale; the en default applies until
     * another language is stored.
     */
    @DefaultString("en")
    String language();

    //sync
    @DefaultString("")
    String sessionId();

    @DefaultString("")
    String prefs_version();

    @DefaultString("")
    String lastUser();

    @DefaultBoolean(false)
    boolean has_gcmid();

    @DefaultBoolean(false)
    boolean sync_calendar();


    @DefaultString("/Mappost")
    String download_path();

    @DefaultBoolean(false)
    boolean first_login_screen();

    @DefaultBoolean(false)
    boolean first_map_screen();

    @DefaultBoolean(false)
    boolean first_start_tracking();

    @DefaultBoolean(false)
    boolean first_task_screen();

    @DefaultBoolean(false)
    boolean first_group_screen();

    @DefaultBoolean(false)
    boolean first_linked_users();

    @DefaultBoolean(false)
    boolean first_invite_screen();

    /**
     * Overwritten with the device language code by MapPostApplication.saveSystemLocale each time
     * the application initialises, so the en default shows only before the first start.
     */
    @DefaultString("en")
    String system_locale();

    @DefaultString("2")
    String tracking_profile();

    @DefaultString("")
    String syncAction();

    @DefaultBoolean(false)
    boolean hideNoInternet();

    @DefaultBoolean(false)
    boolean hideNoGps();

    /**
     * These last_ keys and nick have no default annotation, unlike accuracy and the other settings
     * they mirror.
     */
    String last_accuracy();

    String last_min_get_time();

    String last_min_send_time();

    String last_min_distance();

    @DefaultInt(0)
    int mapState();

    String nick();

}

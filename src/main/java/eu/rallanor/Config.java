/*
 * Build-time switches and server endpoints; REPORT_SERVER must be a compile-time constant because
 * the crash-report annotation on the application class reads it.
 */
package eu.rallanor;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Config {
    public static final boolean DEBUG = false;
    public static final boolean TRACK_LOCATION = true;
    public static final String REPORT_SERVER = "https://web.fieldtrack.example/api/log/app";
    public static final String TIME_SERVER = "time.nist.gov";
    public static final List<String> SERVERS = ImmutableList.of("https://web.fieldtrack.example");

    private Config() {
    }
}

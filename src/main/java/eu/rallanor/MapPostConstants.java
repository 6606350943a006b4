/*
 * Shared constants: the database name used by the application's OpenHelper, API identifiers,
 * distance settings and two colour palettes.
 */
package eu.rallanor;

import android.graphics.Color;

public final class MapPostConstants {

    public static final String  DATABASE_NAME = "mappost-db";

    public static final String 	FLURRY_ID = "YOUR_FLURRY_API_KEY";

    public static final String 	FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";

    public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";

    /**
     * Color.parseColor on #RRGGBB returns an opaque ARGB int with alpha 0xFF.
     */
    public static final int MAPPOST_COLOR = Color.parseColor("#D8F583");

    public static final int OPEN_MAPPOST_DIALOG_METERS = 100;

    /**
     * ENABLE_MIN_EDIT_DISTANCE and MIN_EDIT_DISTANCE are not final, so any code can change them at
     * runtime and the change is seen process-wide.
     */
    public static boolean ENABLE_MIN_EDIT_DISTANCE = true;

    public static float MIN_EDIT_DISTANCE = 5300;

    private MapPostConstants() {
    }

    /**
     * Two five-shade groups, reached as Colors.Primary.FIRST through Colors.Secondary.FIFTH.
     */
    public static final class Colors{
        public static final class Primary{
            public static final int FIRST = Color.parseColor("#A6CE31");
            public static final int SECOND = Color.parseColor("#849B42");
            public static final int THIRD = Color.parseColor("#688610");
            public static final int FOURTH = Color.parseColor("#C5E763");
            public static final int FIFTH = Color.parseColor("#CEE786");
        }

        public static final class Secondary{
            public static final int FIRST = Color.parseColor("#A22780");
            public static final int SECOND = Color.parseColor("#7A3466");
            public static final int THIRD = Color.parseColor("#690D50");
            public static final int FOURTH = Color.parseColor("#D159B0");
            public static final int FIFTH = Color.parseColor("#D179B8");
        }
    }
}

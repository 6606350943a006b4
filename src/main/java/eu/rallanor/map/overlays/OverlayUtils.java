/*
 * Converts a screen-pixel rectangle into a geographic one through the map projection, storing
 * longitudes in left/right and latitudes in top/bottom as microdegrees (degrees times 1,000,000).
 */
package eu.rallanor.map.overlays;

import android.graphics.Rect;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.Projection;

public final class OverlayUtils {

    private OverlayUtils() { }
    
    public static Rect mercatorRectToWgsRect(Rect r, Rect receivingRect, Projection proj) {
        
        // A null receiver gets a new Rect; otherwise the given one is overwritten and returned.
        if (receivingRect == null) {
            receivingRect = new Rect();
        }
        
        GeoPoint topleft = new GeoPoint(0, 0);
        proj.fromPixels(r.left, r.top, topleft);
        
        receivingRect.left = topleft.getLongitudeE6();
        receivingRect.top = topleft.getLatitudeE6();
        
        GeoPoint bottomright = new GeoPoint(0, 0);
        proj.fromPixels(r.right, r.bottom, bottomright);

        receivingRect.right = bottomright.getLongitudeE6();
        receivingRect.bottom = bottomright.getLatitudeE6();
        
        return receivingRect;
    }
}

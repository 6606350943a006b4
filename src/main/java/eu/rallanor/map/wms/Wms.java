/*
 * Converts a map tile index (x, y, zoom) into a spherical-Mercator bounding box and formats it as
 * the "west,south,east,north" text used for a WMS BBOX. Longitude is linear in x. Latitude is
 * first turned into degrees by the inverse Mercator formula and then projected forward again into
 * metres.
 */
package eu.rallanor.map.wms;

public class Wms {

    /**
     * Degrees are scaled by ORIGIN_SHIFT/180, so longitude ±180 maps to ±ORIGIN_SHIFT, the edges
     * of the projected world.
     */
    private static final double ORIGIN_SHIFT = 2.0037508342789244E07;

    public static String wmsTileCoordinates(int x, int y, int zoomLevel) {

        BoundingBox boundingBox = tile2boundingBox(x, y, zoomLevel);

        StringBuffer buffer = new StringBuffer();
        buffer.append(boundingBox.west).append(",").append(boundingBox.south).append(",")
                .append(boundingBox.east).append(",").append(boundingBox.north);
        return buffer.toString();
    }

    /** Returns bounds of the given tile in EPSG:900913 coordinates */
    static BoundingBox tile2boundingBox(final int x, final int y, final int zoom) {
        BoundingBox bb = new BoundingBox();
        bb.north = yToWgs84toEPSGLat(y, zoom);
        // Tile rows grow southward, so the next row's top edge is this tile's south edge.
        bb.south = yToWgs84toEPSGLat(y + 1, zoom);
        bb.west = xToWgs84toEPSGLon(x, zoom);
        bb.east = xToWgs84toEPSGLon(x + 1, zoom);
        return bb;
    }

    static double xToWgs84toEPSGLon(int x, int zoom) {

        // Example at zoom 1: x=0 gives -180, so -ORIGIN_SHIFT; x=2 (the right edge of tile 1)
        // gives 180, so +ORIGIN_SHIFT.
        double px = (((double)x / (Math.pow(2, zoom))) * 360d) - 180;
        return (px) * ORIGIN_SHIFT / 180.0;
    }

    static double yToWgs84toEPSGLat(int y, int zoom) {

        // Example: y=0 gives pi; y=2^zoom/2 gives 0, the equator.
        double py = ((Math.PI - ((2.0 * Math.PI * y) / Math.pow(2.0, zoom))));

        py = Math.toDegrees(Math.atan(Math.sinh(py)));

        // For y=0 the latitude is about 85.05 degrees, and this yields 180, so the top edge lands
        // on +ORIGIN_SHIFT.
        py = Math.log(Math.tan((90 + py) * Math.PI / 360)) / (Math.PI / 180);

        return (py * ORIGIN_SHIFT / 180);

    }

    static class BoundingBox {

        double south;
        double north;
        double east;
        double west;

    }
}

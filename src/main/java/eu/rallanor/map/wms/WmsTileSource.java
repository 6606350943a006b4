/*
 * Builds each tile's request URL by appending a WMS GetMap request and the tile's projected
 * bounding box to the base URL held by the parent class.
 */
package eu.rallanor.map.wms;

import eu.rallanor.tileprovider.MappostTileSourceBase;

import org.osmdroid.tileprovider.MapTile;

public class WmsTileSource extends MappostTileSourceBase {

    public WmsTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
            String aImageFilenameEnding, String[] baseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, baseUrl);
    }

    @Override
    public String getTileURLString(MapTile pTile) {
        String wmsTileCoordinates = Wms.wmsTileCoordinates(pTile.getX(), pTile.getY(),
                pTile.getZoomLevel());
        StringBuffer buf = new StringBuffer();
        // Parameters are joined with '&' only, so the base URL must already contain the query
        // separator and any other parameters. The image size requested is always 256x256.
        buf.append(getBaseUrl()).append("&REQUEST=GetMap&BBOX=").append(wmsTileCoordinates)
                .append("&WIDTH=256&HEIGHT=256");
        return buf.toString();
    }

}

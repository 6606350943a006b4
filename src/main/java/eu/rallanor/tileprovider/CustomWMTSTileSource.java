package eu.rallanor.tileprovider;

import org.osmdroid.tileprovider.MapTile;

/**
 * A base map layer configured by the server (CustomWmsLayers): its name and a tile URL template.
 * The template holds the tile's zoom, column and row as {z}, {x} and {y}, or with the WMTS names
 * {TileMatrix}, {TileCol} and {TileRow}.
 */
public class CustomWMTSTileSource extends MappostTileSourceBase {

	public CustomWMTSTileSource(String name, String url) {
		// Zoom 0 to 19 with 256-pixel PNG tiles; the one URL is the template.
		super(name, 0, 19, 256, ".png", new String[] { url });
	}

	@Override
	public String getTileURLString(final MapTile tile) {
		String z = String.valueOf(tile.getZoomLevel());
		String x = String.valueOf(tile.getX());
		String y = String.valueOf(tile.getY());
		return getBaseUrl()
				.replace("{z}", z).replace("{x}", x).replace("{y}", y)
				.replace("{TileMatrix}", z).replace("{TileCol}", x).replace("{TileRow}", y);
	}
}

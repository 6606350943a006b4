package eu.rallanor.tileprovider;

import org.osmdroid.tileprovider.MapTile;

public class OSMTileSource extends MappostTileSourceBase {

	private static final String COPYRIGHT = "© OpenStreetMap contributors";

	private static final String[] URLS = new String[] {
		"https://a.tile.openstreetmap.org/",
		"https://b.tile.openstreetmap.org/",
		"https://c.tile.openstreetmap.org/",
	};

	public OSMTileSource() {
		// Standard OpenStreetMap tiles: zoom 0 to 19, 256-pixel PNG tiles, the default 2 download
		// threads.
		super("OpenStreetMap", 0, 19, 256, ".png", URLS, COPYRIGHT);
	}

	@Override
	public String getTileURLString(final MapTile tile) {
		// zoom/x/y.png after one of the mirror base URLs.
		return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + imageFilenameEnding();
	}
}

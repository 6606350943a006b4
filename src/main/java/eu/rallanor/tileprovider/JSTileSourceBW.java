/*
 * A black-and-white map tile source for zoom 2 to 19 with 256-pixel PNG tiles, served from four
 * mirror base URLs and set to 8 download threads.
 */
package eu.rallanor.tileprovider;

import org.osmdroid.tileprovider.MapTile;

public class JSTileSourceBW extends MappostTileSourceBase {
	
	private static final String COPYRIGHT = "© Karšu izdevniecība Jāņa sēta";
	
	private static final String[] URLS = new String[] {
		"http://wms1.kartes.lv/MAPP/wgs/15bw/",
		"http://wms2.kartes.lv/MAPP/wgs/15bw/",
		"http://wms3.kartes.lv/MAPP/wgs/15bw/",
		"http://wms4.kartes.lv/MAPP/wgs/15bw/",
	};

	public JSTileSourceBW() {
		super("BalticMapBW", 2, 19, 256, ".png", URLS, COPYRIGHT);
		setDownloadThreads(8);
	}

	@Override
	public String getTileURLString(final MapTile tile) {
		// Builds base/zoom/x/y with no extension, so zoom 10, x 5, y 7 becomes ".../15bw/10/5/7".
		return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY();
	}
}

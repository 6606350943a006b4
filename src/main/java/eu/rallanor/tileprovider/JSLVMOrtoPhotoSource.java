/*
 * An orthophoto tile source for zoom levels 2 to 19 with 256-pixel PNG tiles, spread over four
 * mirror base URLs and set to 8 download threads.
 */
package eu.rallanor.tileprovider;

import org.osmdroid.tileprovider.MapTile;

public class JSLVMOrtoPhotoSource extends MappostTileSourceBase {
	
	private static final String COPYRIGHT = "© Latvijas Ģeotelpiskās informācijas aģentūra, 2013.-2017.";
	
	private static final String[] URLS = new String[] {
		"http://wms1.kartes.lv/MAPP/wgs/orto/",
		"http://wms2.kartes.lv/MAPP/wgs/orto/",
		"http://wms3.kartes.lv/MAPP/wgs/orto/",
		"http://wms4.kartes.lv/MAPP/wgs/orto/",
	};

	public JSLVMOrtoPhotoSource() {
		super("LVM LGIA Satellite", 2, 19, 256, ".png", URLS, COPYRIGHT);
		setDownloadThreads(8);
	}

	@Override
	public String getTileURLString(final MapTile tile) {
		// Builds base/zoom/x/y with no file extension, so zoom 10, x 5, y 7 gives
		// ".../orto/10/5/7".
		return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY();
	}
}

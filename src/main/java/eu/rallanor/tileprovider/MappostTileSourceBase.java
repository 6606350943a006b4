package eu.rallanor.tileprovider;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

public abstract class MappostTileSourceBase extends OnlineTileSourceBase {

    /**
     * Stays at 2 unless setDownloadThreads is called, and is read back only through
     * getDownloadThreads.
     */
    private int mDownloadThreads = 2;
    
	protected MappostTileSourceBase(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl, String copyright) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl, copyright);
	}
	
	protected MappostTileSourceBase(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
				aImageFilenameEnding, aBaseUrl);
	}

	public void setDownloadThreads(int count) {
		mDownloadThreads = count;
	}
	
	public int getDownloadThreads() {
		return mDownloadThreads;
	}
}

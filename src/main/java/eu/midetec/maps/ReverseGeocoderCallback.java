/*
 * Declares the two callbacks a ReverseGeocoderTask reports its lookup result through.
 */
package eu.midetec.maps;

public interface ReverseGeocoderCallback {
	
	void onFoundAddress(ReverseGeocoderTask task, Placemark address);
	
	void onFailedLookupAddress(ReverseGeocoderTask task);
	
}

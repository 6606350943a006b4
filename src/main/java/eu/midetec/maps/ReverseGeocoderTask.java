/*
 * Looks up an address for a map point off the UI thread. The constructor converts the GeoPoint
 * with Coordinate.GeoPointToLKS, doInBackground reads JSON from the built URL into a Placemark,
 * and onPostExecute hands the result to the listener on the main thread.
 */
package eu.midetec.maps;

import android.os.AsyncTask;
import android.util.Log;

import eu.rallanor.json.Json;

import java.io.IOException;
import java.net.URL;

import org.osmdroid.util.GeoPoint;

public class ReverseGeocoderTask extends AsyncTask<Void, Void, Placemark>{
	
	private Coordinate mCoordinate;
	private String mLocale;
	private ReverseGeocoderCallback mListener;
	/**
	 * %1$.0f and %2$.0f round x and y to whole numbers, so x 12.6 becomes 13.
	 */
	private static final String URL_FORMAT = "http://maps.atlas-service.example/kijs/server_scripts/reverse_geocoding.php?kijs=MAPP&x=%1$.0f&y=%2$.0f&lang=%3$s&type=json";
	
	
	public ReverseGeocoderTask(GeoPoint point, String locale, ReverseGeocoderCallback listener) {
		mLocale = locale;
		mCoordinate = Coordinate.GeoPointToLKS(point);
		mListener = listener;
	}

	@Override
	protected Placemark doInBackground(Void... params) {
		
		Placemark address = null;
		
		try {
			
			URL url = new URL(String.format(URL_FORMAT, mCoordinate.x, mCoordinate.y, mLocale));
			address = Json.reader(Placemark.class, mCoordinate).readValue(url);
			
		} catch (IOException e) {
			// An IOException yields null, which onPostExecute reports as onFailedLookupAddress.
			Log.e(ReverseGeocoderTask.class.getName(), e.getLocalizedMessage(), e);
			address = null;
		} 
		
		return address;
	}
	
	
	@Override
	protected void onPostExecute(Placemark address) {
		if(mListener != null) {
			if(address == null) {
				mListener.onFailedLookupAddress(this);
			} else {
				mListener.onFoundAddress(this, address);
			}
		}
	}

}

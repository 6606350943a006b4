/*
 * Turns a traffic overlay on or off for one MapView and notifies listeners of every change.
 * Enabling builds a fresh TrafficOverlay, adds it to the map's overlays and redraws. Disabling
 * removes the overlay, stops its updates and drops it. saveState and loadState carry the enabled
 * flag through a Bundle. saveState also tears the overlay down but keeps the flag, so loadState
 * can rebuild it.
 */
package eu.rallanor.managers;

import android.content.Context;
import android.os.Bundle;

import com.google.common.collect.Lists;

import eu.rallanor.map.overlays.TrafficOverlay;

import java.util.List;

import org.osmdroid.views.MapView;

public class TrafficMapManager {
	
	/**
	 * The key is prefixed with the class name so it does not clash with other entries in the same
	 * Bundle.
	 */
	private static final String KEY_TRAFFIC_ENABLED = TrafficMapManager.class.getName() + "_TRAFFIC_ENABLED";
	
	private Context mContext;
	private MapView mMap;
	
	private boolean mTrafficEnabled = false;
	
	private TrafficOverlay mTrafficOverlay;
	
	private final List<TrafficStateListener> mTrafficStateListeners = Lists.newArrayList();
	
	public TrafficMapManager(Context pContext, MapView pMap) {
		mContext = pContext;
		mMap = pMap;
	}

	/**
	 * @return true when traffic overlay is enabled
	 */
	public boolean isTrafficEnabled() {
		return mTrafficEnabled;
	}

	public void enableTraffic() {
		if(mTrafficOverlay != null) {
			// Tears down any live overlay first, so only one is on the map and the old one stops
			// updating.
			cleanOverlay();
		}
		mTrafficEnabled = true;
		mTrafficOverlay = new TrafficOverlay(mContext, mMap);
		mMap.getOverlayManager().add(mTrafficOverlay);
		mMap.invalidate();
		// Listeners are notified even if traffic was already enabled.
		notifyTrafficStateListener(mTrafficEnabled);
	}
	
	public void disableTraffic() {
		cleanOverlay();
		mTrafficEnabled = false;
		notifyTrafficStateListener(mTrafficEnabled);
	}
	
	void cleanOverlay() {
		mMap.getOverlayManager().remove(mTrafficOverlay);
		mMap.invalidate();
		if(mTrafficOverlay != null) {
			// Stops the removed overlay's updates so it does no more work after leaving the map.
			mTrafficOverlay.stopUpdates();
		}
		mTrafficOverlay = null;
	}

	/**
	 * Toggles traffic overlay and returns true when state was changed to enabled 
	 */
	public boolean toggleTraffic() {
		// Returns the new state: true after enabling, false after disabling.
		if(mTrafficEnabled) {
			disableTraffic();
		} else {
			enableTraffic();
		}
		return mTrafficEnabled;
	}

	
	public void saveState(Bundle savedInstanceState) {
		// If traffic was on, the bundle stores true and disableTraffic removes the overlay and
		// notifies listeners with false. The flag is then restored to true, so isTrafficEnabled
		// still reports true.
		boolean trafficEnabled = mTrafficEnabled;
		savedInstanceState.putBoolean(KEY_TRAFFIC_ENABLED, mTrafficEnabled);
		//disable traffic overlay on state save
		disableTraffic(); 
		mTrafficEnabled = trafficEnabled;
	}
	
	public void loadState(Bundle savedInstanceState) {
		// A missing key reads as false, so nothing is enabled on a bundle that was never saved.
		mTrafficEnabled = savedInstanceState.getBoolean(KEY_TRAFFIC_ENABLED);
		if(mTrafficEnabled) {
			enableTraffic();
		}
	}
	/**
	 * Removes all registered traffic state listeners.
	 */
	public void clear() {
		// Only the listeners are removed; the overlay and the enabled flag stay as they are.
		mTrafficStateListeners.clear();
	}
	
	public static interface TrafficStateListener {
		void stateChange(boolean pEnabled);
	}
	
	public void addTrafficStateListener(TrafficStateListener pTrafficStateListener) {
		mTrafficStateListeners.add(pTrafficStateListener);
	}
	
	public void removeTrafficStateListener(TrafficStateListener pTrafficStateListener) {
		mTrafficStateListeners.remove(pTrafficStateListener);
	}
	
	protected void notifyTrafficStateListener(final boolean pEnabled) {
		// The live list is iterated, so a listener must not add or remove listeners inside
		// stateChange.
		for(TrafficStateListener listener : mTrafficStateListeners) {
			listener.stateChange(pEnabled);
		}
	}
}

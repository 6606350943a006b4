/*
 * Extends osmdroid's my-location overlay so that callers can subscribe to changes of
 * follow-location mode. Enable and disable both run the base behaviour first, then tell every
 * registered FollowLocationListener the state read back from the overlay.
 */
package eu.rallanor.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MyLocationOverlay extends MyLocationNewOverlay {

	public MyLocationOverlay(MapView mapView) {
		super(mapView);
	}
	
	public MyLocationOverlay(IMyLocationProvider locationProvider, MapView mapView) {
		super(locationProvider, mapView);
	}
	
	/**
	 * Raw list of FollowLocationListener. Duplicates are allowed and each copy is notified, while
	 * remove drops only one occurrence.
	 */
	@SuppressWarnings("rawtypes")
	private List mListenerList = new ArrayList();
	
	public void addFollowLocationListener(FollowLocationListener aListener) {
		mListenerList.add(aListener);
	}
	
	public void removeFollowLocationListener(FollowLocationListener aListener) {
		mListenerList.remove(aListener);
	}
	
	@SuppressWarnings("unchecked")
	private void notifyFollowLocationListeners(boolean aFollowLocationEnabled) {
		// Iterates the live list, so a listener must not add or remove listeners from inside
		// followChanged.
		Iterator iter = mListenerList.iterator();
		while (iter.hasNext()) {
			FollowLocationListener responder = (FollowLocationListener)iter.next();
			responder.followChanged(aFollowLocationEnabled);
		}		
	}

	@Override
	public void enableFollowLocation() {
		super.enableFollowLocation();
		notifyFollowLocationListeners(isFollowLocationEnabled());
	}
	
	@Override
	public void disableFollowLocation() {
		super.disableFollowLocation();
		notifyFollowLocationListeners(isFollowLocationEnabled());
	}

	public interface FollowLocationListener {
		public void followChanged(boolean follow);
	}
}

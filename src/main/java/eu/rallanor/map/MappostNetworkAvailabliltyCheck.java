/*
 * Lets osmdroid's tile provider decide network availability from the most recent sticky
 * InternetEvent on the default EventBus. It falls back to the stock connectivity check until such
 * an event has been posted.
 */
package eu.rallanor.map;

import android.content.Context;

import de.greenrobot.event.EventBus;

import eu.rallanor.receivers.events.InternetEvent;

import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;

public class MappostNetworkAvailabliltyCheck extends NetworkAvailabliltyCheck {

	public MappostNetworkAvailabliltyCheck(Context aContext) {
		super(aContext);
	}
	
	@Override
    public boolean getNetworkAvailable() {
        
		EventBus bus = EventBus.getDefault();
		InternetEvent event = bus.getStickyEvent(InternetEvent.class);
		
		if (event == null) {
			return super.getNetworkAvailable();
		} else {
			return event.isConnected();
		}
	}

}

/*
 * A process-wide singleton that keeps one overlay of map objects on the map supplied by a
 * MapManager. drawObjects replaces the overlay and registers on the default event bus, and
 * clearObjects removes it and unregisters, so tracked-object updates are received only while an
 * overlay exists. Each new overlay is given the registered click listeners and the color function.
 * setMapManager must be called before drawing.
 */
package eu.rallanor.tileprovider;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import eu.rallanor.map.MapManager;
import eu.rallanor.objects.MapObjectOverlay;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.objects.tracking.events.TrackedObjectsUpdatedEvent;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MapObjectManager {
	
	/**
	 * Created lazily by get under the class lock.
	 */
	private static MapObjectManager instance;
	
	private MapManager mManager;
	
	private Context mContext;
	
	private MapObjectOverlay mOverlay;
	
	private List<MapObjectClickListener> mListeners = Lists.newArrayList();
	
	private Function<MapObject, Integer> mColorFunction;
	
	public static interface MapObjectClickListener {
		public void onClick(MapObject ... objects);
	}

	public static synchronized MapObjectManager get(Context context) {
		if (instance == null) {
			// Holds the application context rather than the caller's, because the instance
			// outlives any single screen.
			instance = new MapObjectManager(context.getApplicationContext());
		}
		
		return instance;
	}

	private MapObjectManager(Context context) {
		mContext = context;
	}
	
	public void setMapManager(MapManager manager) {
		mManager = manager;
		
		// If objects were drawn before this map manager was set, the existing overlay is attached
		// to it and redrawn.
		if(mOverlay != null) {
			mManager.addOverlay(mOverlay);
			mManager.invalidate();
		}
	}
	
	public void setColorFunction(Function<MapObject, Integer> function) {
		mColorFunction = function;
	}
	
	/**
	 * Delivered on the main thread by the event bus. Each incoming object equal to one on the
	 * overlay has its state copied in, and the map is redrawn only if at least one matched;
	 * objects that match nothing are ignored, not added.
	 */
	public void onEventMainThread(TrackedObjectsUpdatedEvent event) {
		
		Set<MapObject> objects = Sets.newHashSet(event.getObjects());
		Set<MapObject> overlayObjects = Sets.newHashSet(mOverlay.getObjects());
		
		boolean invalidate = false;
		
		for(MapObject object1 : objects) {
			
			for(MapObject object2 : overlayObjects) {
				
				if(object1.equals(object2)) {
					object2.copyFrom(object1);
		
					invalidate = true;
				}
			}
		}
		
		if(invalidate) {
			invalidate();
		}
	}
	
	public void drawObjects(Iterable<MapObject> items) {
		// Throws NullPointerException with this message until setMapManager has been called.
		Preconditions.checkNotNull(mManager, "You have to set MapView first!");
		
		// Any previous overlay is removed first, so only one exists at a time.
		clearObjects();
		
		mOverlay = new MapObjectOverlay(mContext, items, mListeners, mColorFunction, mManager.getMap());
		
		mManager.addOverlay(mOverlay);
		mManager.invalidate();
		
		register();
	}
	
	public void addObject(MapObject o) {
		Preconditions.checkNotNull(o);
		
		// When an overlay exists the object joins it; otherwise the first object creates a new
		// one.
		if(mOverlay != null) {
			mOverlay.addObject(o, mManager.getMap());
			register();
		} else {
			drawObjects(Collections.singletonList(o));
		}
	}
	
	/**
	 * Checking isRegistered lets repeated calls register only once.
	 */
	private void register() {
		EventBus bus = EventBus.getDefault();
		
		if(!bus.isRegistered(this)) {
			bus.register(this);
		}
	}
	
	private void unregister() {
		EventBus bus = EventBus.getDefault();
		
		if(bus.isRegistered(this)) {
			bus.unregister(this);
		}
	}
	
	public void clearObjects() {
		if(mOverlay != null) {
			if(mManager != null) {
				mManager.removeOverlay(mOverlay);
			}
			mOverlay.clear();
			mOverlay = null;
			invalidate();
		}
		
		unregister();
	}

	public void invalidate() {
		mManager.invalidate();
		
		if(mOverlay != null) {
			mOverlay.invalidate();
		}
	}
	
	public Set<MapObject> getObjects() {
		
		if(mOverlay != null && mOverlay.getObjects() != null) {
			// A new set is returned, so callers' changes never reach the overlay; with no overlay
			// the result is empty.
			return Sets.newHashSet(mOverlay.getObjects());
		}
		
		return Sets.newHashSet();
	}
	
	/**
	 * Unlike clearObjects, this also drops every click listener.
	 */
	public void clearAll() {
		clearObjects();
		mListeners.clear();
	}
	
	public void addMapObjectClickListener(MapObjectClickListener listener) {
		mListeners.add(listener);
	}
	
	public void removeMapObjectClickListener(MapObjectClickListener listener) {
		mListeners.remove(listener);
	}
}

/*
 * Process-wide map from names to weakly held objects. getObject returns null both for an unknown
 * name and for an object that has been garbage-collected. It casts unchecked to whatever type the
 * caller assigns the result to.
 */
package eu.rallanor.utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ObjectCache {

	private static final ObjectCache INSTANCE = new ObjectCache();

	private final HashMap<String, WeakReference<Object>> mGlobalMap = new HashMap<>();

	public static ObjectCache getInstance() {
		return INSTANCE;
	}

	public <T> T getObject(String name) {
		if (mGlobalMap.containsKey(name)) {
			return (T) mGlobalMap.get(name).get();
		}
		return null;
	}

	public <T> void putObject(String name, T data) {
		mGlobalMap.put(name, new WeakReference<Object>(data));
	}

	public void removeObject(String name) {
		mGlobalMap.remove(name);
	}
}

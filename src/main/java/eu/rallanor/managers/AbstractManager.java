/*
 * Caches one object of type T loaded from a Storage and tells registered listeners when it
 * changes. get loads the object on first use, set saves and notifies only when the new value
 * differs by equals, and reload refreshes the cache from storage without saving it back.
 */
package eu.rallanor.managers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import eu.rallanor.storage.Storage;

import java.util.List;

public class AbstractManager<T> {

	public interface ObjectChangedListener<T> {
		void objectChanged(T object);
	}

	protected T mObject;
	Storage<T> mStorage;
	private final List<ObjectChangedListener<T>> mListeners = Lists.newArrayList();

	public AbstractManager(Storage<T> pStorage) {
		mStorage = pStorage;
	}

	protected void saveAndNotify(T object) {
		// Null or equal values are ignored, so nothing is saved or announced. Listeners are
		// notified before the save runs.
		if (object != null && !object.equals(mObject)) {
			mObject = object;
			notifyObjectChanged(mObject);
			mStorage.save(mObject);
		}
	}

	public void set(T object) {
		saveAndNotify(object);
	}

	public T get() {
		if (mObject == null) {
			mObject = mStorage.load();
		}

		return mObject;
	}

	public void reload() {
		T l = mStorage.load();

		if (l != null && !l.equals(mObject)) {
			mObject = l;

			notifyObjectChanged(mObject);
		}
	}

	public void addObjectChangedListener(ObjectChangedListener<T> pListener) {
		mListeners.add(pListener);
	}

	public void removeObjectChangedListener(ObjectChangedListener<T> pListener) {
		mListeners.remove(pListener);
	}

	protected void notifyObjectChanged(final T object) {
		// Iterating over a copy lets a listener add or remove listeners from inside objectChanged
		// without breaking the loop.
		ImmutableList<ObjectChangedListener<T>> list = ImmutableList.copyOf(mListeners);
		for (ObjectChangedListener<T> l : list) {
			l.objectChanged(object);
		}
	}
}

/*
 * Contract for persisting a single value of type T: save writes it, and load reads it back.
 */
package eu.rallanor.storage;

public interface Storage<T> {

	public void save (T item);
	
	public T load ();
}

/*
 * Callback that performs an operation on one object of type T.
 */
package eu.rallanor.utils;

public interface Action<T> {
	void apply(T object);
}

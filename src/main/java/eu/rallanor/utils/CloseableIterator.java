/*
 * Iterator that callers close once they stop iterating.
 */
package eu.rallanor.utils;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T> {
	void close();
}

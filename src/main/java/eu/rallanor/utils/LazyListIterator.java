/*
 * Adapts a greenDAO closeable list iterator into a CloseableIterator of another type, converting
 * each element with the given function only when next is called. Removal is unsupported. close
 * logs an IOException from the underlying iterator instead of throwing it.
 */
package eu.rallanor.utils;

import android.util.Log;

import com.google.common.base.Function;

import de.greenrobot.dao.query.CloseableListIterator;

import java.io.IOException;

public class LazyListIterator<S, T> implements CloseableIterator<T> {

	private static final String TAG = "LazyListIterator";
	private final CloseableListIterator<S> mList;
	private final Function<S, T> mConverter;

	public LazyListIterator(CloseableListIterator<S> list,
			Function<S, T> converter) {
		mConverter = converter;
		mList = list;
	}

	@Override
	public boolean hasNext() {
		return mList.hasNext();
	}

	@Override
	public T next() {
		return mConverter.apply(mList.next());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		if (mList != null) {
			try {
				mList.close();
			} catch (IOException e) {
				Log.e(TAG, "Error", e);
			}
		}
	}

}

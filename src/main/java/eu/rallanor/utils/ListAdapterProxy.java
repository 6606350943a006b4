/*
 * Wraps a ListAdapter and forwards every call to it, changing only the rows it builds. getView
 * gives each row a fixed height across the full width and, when a positive text size was given,
 * that text size. The two-argument constructor passes -1, which keeps the wrapped adapter's own
 * text size.
 */
package eu.rallanor.utils;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

public class ListAdapterProxy implements ListAdapter {
	private final ListAdapter mOriginal;
	private final int mItemHeight;
	private final int mTextSize;

	public ListAdapterProxy(ListAdapter adapter, int itemHeight) {
		this(adapter, itemHeight, -1);
	}

	public ListAdapterProxy(ListAdapter adapter, int itemHeight, int textSize) {
		mOriginal = adapter;
		mItemHeight = itemHeight;
		mTextSize = textSize;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mOriginal.areAllItemsEnabled();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mOriginal.registerDataSetObserver(observer);

	}

	@Override
	public boolean isEnabled(int position) {
		return mOriginal.isEnabled(position);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mOriginal.unregisterDataSetObserver(observer);

	}

	@Override
	public int getCount() {
		return mOriginal.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mOriginal.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mOriginal.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return mOriginal.hasStableIds();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The wrapped adapter must return TextView rows. Any other view makes this cast fail with
		// a ClassCastException.
		View view = mOriginal.getView(position, convertView, parent);
		TextView item = (TextView) view;
		if (mTextSize > 0) {
			// The configured size is applied as given.
			item.setTextSize(mTextSize);
		}
		// The layout params are replaced on every call, recycled convertViews included, so the
		// height given to the constructor overrides whatever the wrapped adapter set.
		item.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return mOriginal.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return mOriginal.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return mOriginal.isEmpty();
	}
}

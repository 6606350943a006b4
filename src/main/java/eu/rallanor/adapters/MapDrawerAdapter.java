/*
 * Holds drawer entries as DrawerListItemModel items and draws each one through a
 * DrawerListItemView that binds the model itself. The add and addHeader overloads differ only in
 * the icon and header flag they pass: a missing icon becomes null, and plain add makes a normal
 * row. getItemViewType reports header rows as type 0 and others as type 1, so the list only hands
 * back a recycled view for a row of the same kind.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.rallanor.data.DrawerListItemModel;
import eu.rallanor.view.DrawerListItemView;
import eu.rallanor.view.DrawerListItemView_;

import org.androidannotations.annotations.EBean;

@EBean
public class MapDrawerAdapter extends ArrayAdapter<DrawerListItemModel> {

	public MapDrawerAdapter(Context context) {
		// The simple_list_item_1 layout is never inflated, because getView is overridden to build
		// DrawerListItemView rows.
		super(context, android.R.layout.simple_list_item_1);
	}

	public void add(String text, Drawable drawable, boolean header) {
		add(new DrawerListItemModel(text, drawable, header));
	}

	public void add(String pText) {
		add(new DrawerListItemModel(pText, null, false));
	}

	public void add(String pText, Drawable pDrawable) {
		add(new DrawerListItemModel(pText, pDrawable, false));
	}

	public void addHeader(String pText, Drawable pDrawable) {
		add(new DrawerListItemModel(pText, pDrawable, true));
	}

	public void addHeader(String pText) {
		add(new DrawerListItemModel(pText, null, true));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DrawerListItemView view;
		if (convertView == null) {
			view = DrawerListItemView_.build(getContext());
		} else {
			view = (DrawerListItemView) convertView;
		}
		view.bind(getItem(position));
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the values getItemViewType returns, which are 0 and 1.
		return 2; // two different list layout one header one normal item
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).header ? 0 : 1;
	}
}

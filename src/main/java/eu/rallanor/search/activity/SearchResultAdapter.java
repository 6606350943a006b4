/*
 * Shows search results as one flat list in which group entries are headers and the other entries
 * are selectable rows.
 */
package eu.rallanor.search.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.rallanor.R;
import eu.rallanor.search.data.SearchResultItem;

import org.androidannotations.annotations.EBean;

@EBean
public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

	public SearchResultAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are disabled, so tapping them never reaches onListItemClick.
		return !getItem(position).isGroup();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 is a header and type 0 a row. Keeping them separate means a recycled convertView
		// always matches its layout, since getView inflates only when convertView is null.
		return getItem(position).isGroup() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) View.inflate(getContext(), getItem(position).isGroup() ? R.layout.search_result_header
					: R.layout.search_result_row, null);
		} else {
			view = (TextView) convertView;
		}

		// Both row layouts must have a TextView as root for the cast above.
		view.setText(getItem(position).getName());

		return view;
	}

}

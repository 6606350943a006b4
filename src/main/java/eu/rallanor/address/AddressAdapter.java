/*
 * Autocomplete source for an AutoCompleteTextView that fills its suggestions from SearchManager
 * results. The filter searches for the typed text, keeps the names from groups whose format is
 * "point", sorts them, and replaces the adapter contents with one notification. Each row gets a
 * touch listener. While the soft keyboard is open, a press on a row hides the keyboard, stretches
 * the dropdown to full height and consumes the touch. setTextView must be called for this, since
 * with no text view set every touch passes through.
 */
package eu.rallanor.address;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.rallanor.search.SearchManager;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.search.data.SearchResultGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;

@EBean
public class AddressAdapter
	extends ArrayAdapter<String>
	implements Filterable
{

	private static final String						TAG				= "AddressAdapter";

	/**
	 * One filter instance is reused for every query.
	 */
	private AddressFilter							mFilter			= new AddressFilter();

	@Bean
	SearchManager									mSearchManager;

	@SystemService
	InputMethodManager								mInputMethodManager;

	private AutoCompleteTextView					mTextView;

	public AddressAdapter(final Context pContext)
	{
		super(pContext, android.R.layout.simple_dropdown_item_1line);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		// ArrayAdapter builds the row, so each string shows in the dropdown item layout's text
		// view.
		final View view = super.getView(position, convertView, parent);
		// Set on every call, so a recycled row just has its listener replaced.
		setOnTouchListener(view);
		return view;
	}

	private void setOnTouchListener(final View pView)
	{
		pView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(final View pV, final MotionEvent pEvent)
			{
				if (pEvent.getAction() == MotionEvent.ACTION_DOWN && mTextView != null)
				{
					// Returns true only when the keyboard was shown and has now been hidden, so
					// once it is gone touches select items as usual.
					if (mInputMethodManager.hideSoftInputFromWindow(mTextView.getWindowToken(), 0))
					{
						mTextView.setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
						// Consuming the down event keeps this touch from also picking a row.
						return true;
					}
				}
				return false;
			}
		});
	}

	public AutoCompleteTextView getTextView()
	{
		return mTextView;
	}

	public void setTextView(final AutoCompleteTextView pTextView)
	{
		mTextView = pTextView;
	}

	@Override
	public Filter getFilter()
	{
		return mFilter;
	}

	private class AddressFilter
		extends Filter
	{

		@Override
		protected FilterResults performFiltering(final CharSequence pConstraint)
		{
			String place;

			// A null constraint counts as empty and yields a result with count 0.
			if (pConstraint == null)
			{
				place = "";
			}
			else
			{
				place = pConstraint.toString();
			}
			FilterResults filteredArr = new FilterResults();
			if (!Strings.isNullOrEmpty(place))
			{
				List<SearchResultGroup> groups = Lists.newArrayList();
				try
				{
					// Runs on the Filter's worker thread, so a blocking search doesn't stall the
					// UI.
					final List<SearchResultGroup> searchResults = mSearchManager.search(place, null);
					if (searchResults != null)
					{
						groups.addAll(searchResults);
					}
				}
				catch (IOException e)
				{
					// A failed search is logged and treated as having no groups, which gives an
					// empty list.
					Log.e(TAG, "Error fetching addresses", e);
				}

				final List<String> filtered = Lists.newArrayList();
				for (SearchResultGroup group : groups)
				{
					// Groups of any other format are skipped.
					if ("point".equals(group.getFormat()))
					{
						for (final SearchResultData data : group.getData())
						{
							filtered.add(data.getName());
						}
					}
				}
				// Natural String order is case-sensitive, e.g. "B" sorts before "a".
				Collections.sort(filtered);
				filteredArr.values = filtered;
				filteredArr.count = filtered.size();
			}
			return filteredArr;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// With no results the old suggestions stay in the adapter and the data set is only
			// invalidated.
			if (results != null && results.count > 0)
			{
				@SuppressWarnings("unchecked")
				final List<String> filtered = (List<String>) results.values;
				// Notifications are off so that clear and each add don't each refresh the list;
				// one notifyDataSetChanged follows at the end.
				setNotifyOnChange(false);
				AddressAdapter.this.clear();
				for (final String city : filtered)
				{
					add(city);
				}
				setNotifyOnChange(true);
				AddressAdapter.this.notifyDataSetChanged();
			}
			else
			{
				AddressAdapter.this.notifyDataSetInvalidated();
			}
		}

	};

}

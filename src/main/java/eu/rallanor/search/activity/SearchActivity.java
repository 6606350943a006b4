/*
 * Search screen. Typing more than three characters starts a delayed background search, and
 * SearchCallbackImpl puts the results into the shared SearchResultAdapter; choosing an enabled row
 * returns it as the activity result. Each new search cancels work tagged SEARCH before queueing
 * another, so fast typing leaves only the latest query to run. List contents, query text and
 * scroll position go into a static State on pause and come back on resume.
 */
package eu.rallanor.search.activity;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import eu.midetec.maps.Region;
import eu.rallanor.R;
import eu.rallanor.search.SearchManager;
import eu.rallanor.search.callback.SearchCallbackImpl;
import eu.rallanor.search.data.SearchResultItem;

import java.io.Serializable;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.BackgroundExecutor;

@EActivity(R.layout.search)
public class SearchActivity extends ListActivity implements DialogInterface.OnCancelListener, TextView.OnEditorActionListener {

	private static final String SEARCH_ID = "SEARCH";

  public static final String EXTRA_REGION = "SEARCH_EXTRA_REGION";

  /**
   * Given the adapter in init, so search results reach the list.
   */
  @Bean
  SearchCallbackImpl mSearchCompleteCallback;

  @SystemService
  InputMethodManager mManager;

	@ViewById(R.id.query)
	EditText mQueryView;

  @Bean
  SearchManager mSearchManager;

	@Bean
	SearchResultAdapter mAdapter;

	/**
	 * Static, so it outlives this activity instance and is shared by every instance of the screen.
	 */
	private static State sSavedState;

	private ListView mListView;

  @AfterViews
  void init() {
    mListView = getListView();

    mQueryView.setOnEditorActionListener(this);

    // The callback must know the adapter before any search can complete.
    mSearchCompleteCallback.setAdapter(mAdapter);
    mListView.setAdapter(mAdapter);
  }

	/**
	 * Cancels first, then queues. Because doSearch waits 100 ms, a keystroke within that time
	 * drops the pending search before it runs.
	 */
	void search(String query, Region region) {
		cancelSearch();
		doSearch(query, region);
	}

	void cancelSearch() {
		BackgroundExecutor.cancelAll(SEARCH_ID, true);
	}

	/**
	 * Runs off the UI thread; SearchManager.search then starts its own task for the network call.
	 */
	@Background(delay = 100, id = SEARCH_ID)
	void doSearch(String query, Region region) {
		mSearchManager.search(query, region, mSearchCompleteCallback);
	}

	/**
	 * index and top together let onResume restore the scroll with setSelectionFromTop; top is the
	 * pixel offset of the first visible row, or 0 when the list is empty.
	 */
	private State getState() {
		// save view state
		View v = getListView().getChildAt(0);

		State state = new State();
		state.items = Lists.newArrayList();
		int size = mAdapter.getCount();
		for (int i = 0; i < size; i++) {
			state.items.add(mAdapter.getItem(i));
		}
		state.query = mQueryView.getText().toString();
		state.index = getListView().getFirstVisiblePosition();
		state.top = (v == null) ? 0 : v.getTop();

		return state;
	}

	@TextChange(R.id.query)
	void onQueryChange(CharSequence s) {
		// Needs at least four characters: "abc" clears the list and "abcd" searches.
		if (s != null && !Strings.isNullOrEmpty(s.toString()) && s.toString().length() > 3) {
			// Limit the search to the region passed in the intent
			Region region = (Region) getIntent().getSerializableExtra(EXTRA_REGION);
			search(s.toString(), region);
		} else {
			cancelSearch();
			mAdapter.clear();
		}
	}

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only hides the keyboard on Enter; returning false leaves the key to the default handling.
    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
      mManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    return false;
  }

  @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    // Group headers never reach here because the adapter marks them disabled.
    onSearchResultItemSelected((SearchResultItem) l.getAdapter().getItem(position));
	}

	@Override
	protected void onPause() {
		super.onPause();
		sSavedState = getState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (sSavedState != null) {
      // setText fires onQueryChange, which may start a new search while the saved items are
      // reloaded below.
      mQueryView.setText(sSavedState.query);

      // Load search results
			if (sSavedState.items != null) {
        // Notifications stay off during the bulk refill so the list refreshes once, at the end.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
				for (SearchResultItem item : sSavedState.items) {
          mAdapter.add(item);
        }
        mAdapter.setNotifyOnChange(true);
        mAdapter.notifyDataSetChanged();
        mListView.setSelectionFromTop(sSavedState.index, sSavedState.top);
			}
		}
	}

	public void onSearchResultItemSelected(SearchResultItem data) {
		Intent result = new Intent();
		result.putExtra("DATA_SELECTED_ITEM", (Parcelable) data);

		// When hosted inside a parent activity, the result is set on the parent instead.
		if (getParent() != null) {
			getParent().setResult(RESULT_FIRST_USER, result);
		} else {
			setResult(RESULT_FIRST_USER, result);
		}

		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * Snapshot of the screen that getState builds and onResume restores; here it is only kept in a
	 * static field.
	 */
	private static class State implements Serializable {

		private static final long serialVersionUID = -5456339631634759225L;

		public String query;

		public List<SearchResultItem> items;

		public int index;

		public int top;

	}

}

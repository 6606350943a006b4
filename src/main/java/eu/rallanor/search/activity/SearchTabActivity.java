package eu.rallanor.search.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import eu.rallanor.R;

/**
 * The search screen: tabs for a new search, the recent searches and the bookmarks. The tab the
 * user picks a result in sets this activity's result (RESULT_FIRST_USER with the
 * SearchResultData as "DATA_SELECTED_ITEM"). The intent's extras, such as the search region
 * (SearchActivity.EXTRA_REGION), are passed on to the search tab.
 */
public class SearchTabActivity extends TabActivity {

	private static final String TAB_SEARCH = "search";
	private static final String TAB_RECENTS = "recents";
	private static final String TAB_BOOKMARKS = "bookmarks";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost tabHost = getTabHost();

		Intent search = SearchActivity_.intent(this).get();
		if (getIntent().getExtras() != null) {
			search.putExtras(getIntent().getExtras());
		}
		tabHost.addTab(tabHost.newTabSpec(TAB_SEARCH)
				.setIndicator(getString(R.string.menu_search))
				.setContent(search));

		tabHost.addTab(tabHost.newTabSpec(TAB_RECENTS)
				.setIndicator(getString(R.string.search_recents))
				.setContent(new Intent(this, BookmarksActivity.class).setAction(BookmarksActivity.ACTION_RECENTS)));

		tabHost.addTab(tabHost.newTabSpec(TAB_BOOKMARKS)
				.setIndicator(getString(R.string.search_bookmarks))
				.setContent(new Intent(this, BookmarksActivity.class).setAction(BookmarksActivity.ACTION_BOOKMARKS)));
	}
}

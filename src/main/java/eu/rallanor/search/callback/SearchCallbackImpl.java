package eu.rallanor.search.callback;

import android.content.Context;
import android.widget.Toast;

import eu.rallanor.R;
import eu.rallanor.search.SearchManager;
import eu.rallanor.search.activity.SearchResultAdapter;
import eu.rallanor.search.data.SearchResultData;
import eu.rallanor.search.data.SearchResultGroup;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Shows a search's results in the list: each group as a header followed by its results. Called on
 * the main thread by the search task.
 */
@EBean
public class SearchCallbackImpl implements SearchManager.SearchCallback {

    @RootContext
    Context mContext;

    private SearchResultAdapter mAdapter;

    public void setAdapter(SearchResultAdapter pAdapter) {
        mAdapter = pAdapter;
    }

    @Override
    public void searchComplete(List<SearchResultGroup> result) {
        // One notifyDataSetChanged after the whole list is rebuilt.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (SearchResultGroup group : result) {
            mAdapter.add(group);
            for (SearchResultData data : group.getData()) {
                mAdapter.add(data);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void searchError(Exception e) {
        Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
    }
}

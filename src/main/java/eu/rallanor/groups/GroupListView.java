/*
 * A vertical linear layout that shows groups in an expandable list, with a text filter above it.
 * Its views are bound from the group_list layout, and init styles the list once binding is done.
 * setAdapter makes one adapter serve as both the data source and the child-click handler, and each
 * filter edit is passed to that adapter.
 */
package eu.rallanor.groups;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import eu.rallanor.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.TextChange;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.group_list)
public class GroupListView extends LinearLayout {

    @ViewById(R.id.filter)
    EditText mEditText;

    @ViewById(android.R.id.list)
    ExpandableListView mListView;

    @ViewById(android.R.id.empty)
    View mEmptyView;

    private GroupListAdapter mAdapter;

    public GroupListView(Context context) {
        super(context);
    }

    public GroupListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Runs after the views are bound, since mListView is null before then. Passing null removes
     * the default expand arrow, and the empty view is shown whenever the adapter has no items.
     */
    @AfterViews
    void init() {
        mListView.setGroupIndicator(null);
        mListView.setEmptyView(mEmptyView);
    }

    public GroupListAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(GroupListAdapter listAdapter) {
        mAdapter = listAdapter;
        mListView.setAdapter(mAdapter);
        mListView.setOnChildClickListener(mAdapter);
    }

    /**
     * Edits made before setAdapter are dropped, not queued, so early text only takes effect on the
     * next change after an adapter is set.
     */
    @TextChange(R.id.filter)
    void onFilterChange(CharSequence s) {
        if (mAdapter != null && s != null) {
            mAdapter.applyFilter(s.toString());
        }
    }

}

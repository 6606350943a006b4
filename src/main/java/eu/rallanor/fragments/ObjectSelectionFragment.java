/*
 * Dialog for choosing map objects from an expandable grouped list, with a search field in the
 * options menu. The adapter arrives through setAdapter, before or after the views exist, and is
 * put on mListView in either case. OK posts an ObjectsSelectetedEvent with a copy of the selection
 * and then clears it, or resets the task filter when nothing is chosen; Cancel always resets. When
 * the dialog is not modal, the OK/Cancel bar is hidden and the selection is reported from
 * onDismiss instead, together with a result sent to the target fragment.
 */
package eu.rallanor.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import de.greenrobot.event.EventBus;

import eu.rallanor.R;
import eu.rallanor.adapters.ExpandableGroupedObjectListAdapter;
import eu.rallanor.events.ObjectsSelectetedEvent;
import eu.rallanor.interfaces.OnBackPressable;
import eu.rallanor.objects.data.MapObject;
import eu.rallanor.task.event.TaskFilterByObjectResetEvent;

import java.util.Set;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.object_select)
@OptionsMenu(R.menu.search_menu)
public class ObjectSelectionFragment extends DialogFragment implements SearchView.OnQueryTextListener, OnBackPressable {

    private static final String TAG = ObjectSelectionFragment.class.getName();

    @FragmentArg
    boolean modal = false;

    public void setAdapter(ExpandableGroupedObjectListAdapter adapter) {
        this.mAdapter = adapter;
        // If the views do not exist yet, the adapter is only kept, and init sets it once they do.
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }
    }

    private ExpandableGroupedObjectListAdapter mAdapter;

    @ViewById(R.id.listView1)
    ExpandableListView mListView;

    @ViewById(R.id.buttonBar)
    RelativeLayout mButtonBar;

    @AfterViews
    void init() {
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
        }
        if (!modal) {
            mButtonBar.setVisibility(View.GONE);
        }

    }

    @Click(R.id.okButton)
    void onOkClick() {
        if (mAdapter != null) {
            // Copied because clearSelected empties the adapter's set right after the post;
            // subscribers keep the copy.
            Set<MapObject> selected = Sets.newHashSet(mAdapter.getSelected());
            if (!selected.isEmpty()) {
                EventBus.getDefault().post(new ObjectsSelectetedEvent(selected));
                clearSelected();
            } else {
                cancelFilter();
            }
        } else {
            cancelFilter();
        }
        // dismiss leads to onDismiss, which posts again only if the selection is still non-empty,
        // so clearing it first prevents a second event.
        dismiss();
    }

    void clearSelected() {
        if (mAdapter != null) {
            mAdapter.getSelected().clear();
        }
    }

    void cancelFilter() {
        // Empties the selection and tells listeners to drop any task filter based on objects.
        clearSelected();
        EventBus.getDefault().post(new TaskFilterByObjectResetEvent());
    }

    @Click(R.id.cancelButton)
    void onCancelClick() {
        cancelFilter();
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!modal) {
            Log.v(TAG, "Executing onDismiss as non modal form");
            Fragment fragment = getTargetFragment();
            if (fragment != null) {
                // Sends the activity's launching Intent as the result data, with RESULT_OK whether
                // or not anything was selected.
                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
            }
            if (mAdapter != null) {
                Set<MapObject> selected = mAdapter.getSelected();
                // The selection is not cleared here, unlike the OK path.
                if (!selected.isEmpty()) {
                    EventBus.getDefault().post(new ObjectsSelectetedEvent(selected));
                }
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem menuItem = menu.findItem(R.id.search);
        // The search item's action view must be a support SearchView, or this cast fails.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint(getResources().getString(R.string.object_search_hint));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves a submit to the SearchView's default handling; filtering already
        // happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Until both the adapter and the list exist, changes are ignored and false is returned.
        if (mAdapter != null && mListView != null) {
            mAdapter.filter(newText);
            // A non-empty query expands every group so matches show, and clearing it collapses
            // them; the group count is read after filter runs.
            if (!Strings.isNullOrEmpty(newText)) {
                for (int i = 0, groupCount = mAdapter.getGroupCount(); i < groupCount; i++) {
                    mListView.expandGroup(i);
                }
            } else {
                for (int i = 0, groupCount = mAdapter.getGroupCount(); i < groupCount; i++) {
                    mListView.collapseGroup(i);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Every back press is reported as consumed.
        return true;
    }
}

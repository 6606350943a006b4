/*
 * Adapts a list of path strings to FileListItem rows: getView reuses a recycled row or builds a
 * new one, then binds that row's path together with the adapter-wide deletable flag. Changing the
 * flag through setDeletable redraws the visible rows, so their remove buttons follow the new
 * state.
 */
package eu.rallanor.filebrowser.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.io.IOException;

import org.androidannotations.annotations.EBean;

@EBean
public class FileListAdapter extends ArrayAdapter<String> {

    private static final String TAG = "ObjectFileListAdapter";
    /**
     * Applied to every row at bind time; false until setDeletable changes it.
     */
    private boolean mDeletable = false;


    public FileListAdapter(Context context) {
        // Resource id 0 because rows are built in getView rather than inflated by the base class.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String url = getItem(position);
        FileListItem item;
        if (null == convertView) {
            item = FileListItem_.build(getContext());
        } else {
            item = (FileListItem) convertView;
        }
        // The view id becomes the list position, so a recycled row takes a new id on each bind.
        item.setId(position);
        try {
            item.bind(url, mDeletable);
        } catch (IOException e) {
            // A failed bind is only logged; the row is still returned with whatever it showed
            // before.
            Log.e(TAG, "Error binding url", e);
        }
        return item;
    }

    public boolean isDeletable() {
        return mDeletable;
    }

    public void setDeletable(boolean deletable) {
        this.mDeletable = deletable;
        notifyDataSetChanged();
    }
}

/*
 * Shows Recepient items in a list by building a RecepientListItem for each row and binding that
 * row's Recepient into it.
 */
package eu.rallanor.messaging.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.rallanor.data.Recepient;
import eu.rallanor.messaging.views.RecepientListItem;
import eu.rallanor.messaging.views.RecepientListItem_;

import org.androidannotations.annotations.EBean;

@EBean
public class RecepientsListAdapter extends ArrayAdapter<Recepient>
{
    public RecepientsListAdapter(final Context pContext)
    {
        // Resource id 0 is passed because getView builds its own rows instead of inflating a
        // layout.
        super(pContext, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RecepientListItem view;
        // A recycled convertView is reused and assumed to be a RecepientListItem; with none, a new
        // item is built.
        if (convertView == null)
        {
            view = RecepientListItem_.build(getContext());
        }
        else
        {
            view = (RecepientListItem) convertView;
        }

        view.bind(getItem(position));

        return view;
    }
}

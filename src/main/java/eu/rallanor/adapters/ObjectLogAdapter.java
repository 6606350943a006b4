/*
 * Lists LogObject entries as rows that show the group and object names, with a status icon chosen
 * by whether the object was saved. Built rows are cached by position in a static map that every
 * instance shares, and the constructor clears it, so a new adapter drops the rows of any earlier
 * one. getView returns the cached row for a position without binding it again, so a row shows its
 * object as it was when first drawn.
 */
package eu.rallanor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Maps;

import eu.rallanor.R;
import eu.rallanor.data.LogObject;

import java.util.List;
import java.util.Map;

public class ObjectLogAdapter
    extends BaseAdapter
{

    /**
     * Keyed by list position; because it is static it outlives a single adapter until the next
     * constructor clears it.
     */
    public static Map<Integer, View> views = Maps.newHashMap();

    private Context context;

    private List<LogObject> objects;

    private LayoutInflater inflater;

    public ObjectLogAdapter(Context context, List<LogObject> objects)
    {
        this.context = context;
        this.objects = objects;
        this.inflater = LayoutInflater.from(context);
        views.clear();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty; getView reads the list without a null check, so it must
        // only be called while the list is set.
        return objects == null? 0 : objects.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LogObject object = objects.get(position);
        View view = null;
        // convertView is ignored, so a position gets the same View on every call.
        if (views.containsKey(position))
        {
            view = views.get(position);
        }
        if (view == null)
        {
            view = inflater.inflate(R.layout.object_log_element, parent, false);
            view.setId(position);
            TextView name = (TextView) view.findViewById(R.id.object_name);
            name.setText(object.object_group_name + ": " + object.object_name);
            ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
            // A value of 0 means not saved and shows the red icon; any other value shows the green
            // one.
            if (object.object_saved == 0)
            {
                statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.close_red));
            }
            else
            {
                statusImage.setImageDrawable(context.getResources().getDrawable(R.drawable.button_green_normal));
            }
            views.put(position, view);
        }
        return view;
    }

}
